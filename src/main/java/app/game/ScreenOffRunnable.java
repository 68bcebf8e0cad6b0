/*
 * Clears window flag bit 128 on the activity and records the change in
 * GameActivity.screenOnFlagSet.
 */
package app.game;

class ScreenOffRunnable implements Runnable {
   final GameActivity activity;

   ScreenOffRunnable(GameActivity activity) {
      this.activity = activity;
   }

   public void run() {
      if(GameActivity.screenOnFlagSet) {
         // The mask 128 limits the change to that one bit, and the value 0 clears it.
         activity.getWindow().setFlags(0, 128);
         GameActivity.screenOnFlagSet = false;
      }

   }
}
