/*
 * Audio focus listener that onResume passes to the audio manager; every focus change is ignored.
 */
package app.game;

import android.media.AudioManager;

class ResumeFocusListener implements AudioManager.OnAudioFocusChangeListener {
   final MusicActivity activity;

   ResumeFocusListener(MusicActivity activity) {
      this.activity = activity;
   }

   public void onAudioFocusChange(int focusChange) {
   }
}
