package app.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "finish all activities running" broadcast and finishes its activity.
 */
class FinishAllReceiver extends BroadcastReceiver {
   final MusicActivity activity;

   FinishAllReceiver(MusicActivity activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      activity.finish();
   }
}
