/*
 * Audio focus listener that requestMusicFocus passes to the audio manager; it ignores every focus
 * change.
 */
package app.game;

import android.media.AudioManager;

class RequestFocusListener implements AudioManager.OnAudioFocusChangeListener {
   final MusicActivity activity;

   RequestFocusListener(MusicActivity activity) {
      this.activity = activity;
   }

   public void onAudioFocusChange(int focusChange) {
   }
}
