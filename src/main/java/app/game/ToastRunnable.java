/*
 * Shows a toast with the given message, first cancelling the one held in the static
 * GameActivity.currentToast so that only the newest toast stays visible.
 */
package app.game;

import android.widget.Toast;

class ToastRunnable implements Runnable {
   final GameActivity activity;
   final String message;

   ToastRunnable(GameActivity activity, String text) {
      this.activity = activity;
      this.message = text;
   }

   public void run() {
      if(GameActivity.currentToast != null) {
         GameActivity.currentToast.cancel();
      }

      // The new toast is stored statically so the next run can cancel it.
      GameActivity.currentToast = Toast.makeText(activity.getApplicationContext(), this.message, 0);
      GameActivity.currentToast.show();
   }
}
