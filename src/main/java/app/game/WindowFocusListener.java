/*
 * Audio focus listener that onWindowFocusChanged passes to the audio manager; it ignores every
 * focus change.
 */
package app.game;

import android.media.AudioManager;

class WindowFocusListener implements AudioManager.OnAudioFocusChangeListener {
   final MusicActivity activity;

   WindowFocusListener(MusicActivity activity) {
      this.activity = activity;
   }

   public void onAudioFocusChange(int focusChange) {
   }
}
