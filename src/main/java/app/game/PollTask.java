/*
 * Timer task that calls poll() on its GameActivity each time it runs; reset does nothing.
 */
package app.game;

import java.util.TimerTask;

public class PollTask extends TimerTask {
   final GameActivity activity;

   public PollTask(GameActivity activity) {
      this.activity = activity;
   }

   public void run() {
      this.activity.poll();
   }

   public void reset() {
   }
}
