/*
 * Sets window flag bit 128 once, using the static GameActivity.screenOnFlagSet shared with
 * ScreenOffRunnable to skip repeats.
 */
package app.game;

class ScreenOnRunnable implements Runnable {
   final GameActivity activity;

   ScreenOnRunnable(GameActivity activity) {
      this.activity = activity;
   }

   public void run() {
      if(!GameActivity.screenOnFlagSet) {
         activity.getWindow().setFlags(128, 128);
         GameActivity.screenOnFlagSet = true;
      }

   }
}
