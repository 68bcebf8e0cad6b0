/*
 * Base activity that joins a shared "finish all" broadcast and manages audio focus. It registers
 * its receiver in onCreate and unregisters it in onDestroy. When GameActivity.keepMusicOfPlayer is
 * false it asks for audio focus on resume and when the window gains focus, but only if music is
 * already playing. The audio manager is fetched lazily from AppUtils.getContext() and shared by
 * every method that needs it.
 */
package app.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.solsatra.android.wrapper.AppUtils;

public class MusicActivity extends Activity {
   /**
    * Built once and shared by every instance. Its action matches the one broadcastFinishAll sends, so
    * registered activities receive that broadcast.
    */
   public static final IntentFilter finishAllFilter;
   /**
    * Stays null until first needed; each method that uses it fills it from AppUtils.getContext()
    * first.
    */
   private AudioManager audioManager;
   private BroadcastReceiver finishAllReceiver;
   /**
    * Tracks whether finishAllReceiver is currently registered, so unregistering happens only after
    * a matching register.
    */
   private boolean receiverRegistered;

   static {
      finishAllFilter = createFilter();
   }

   public MusicActivity() {
      // Each instance gets its own receiver, built with a reference to this activity.
      this.finishAllReceiver = new FinishAllReceiver(this);
      this.receiverRegistered = false;
   }

   private static IntentFilter createFilter() {
      IntentFilter filter = new IntentFilter();
      // This action must match the one in broadcastFinishAll exactly, or the broadcast never
      // reaches these receivers.
      filter.addAction("com.solsatra.android.wrapper.FISH_ALL_ACTIVITIES_RUNNING.com.solsatra.android.GAND.GloftFAIP");
      return filter;
   }

   protected void unregisterFinishAllReceiver() {
      if(this.receiverRegistered) {
         // The flag is cleared before the call, so a second call does nothing even if this one
         // throws.
         this.receiverRegistered = false;
         this.unregisterReceiver(this.finishAllReceiver);
      }

   }

   /**
    * The flag is set here so that unregisterFinishAllReceiver knows to undo this registration.
    */
   protected void registerFinishAllReceiver() {
      this.receiverRegistered = true;
      this.registerReceiver(this.finishAllReceiver, finishAllFilter);
   }

   public void broadcastFinishAll() {
      Intent intent = new Intent("com.solsatra.android.wrapper.FISH_ALL_ACTIVITIES_RUNNING.com.solsatra.android.GAND.GloftFAIP");
      // Every activity with a registered receiver gets this broadcast, and so does the sender
      // itself.
      this.sendBroadcast(intent);
   }

   /**
    * Returns false when the audio manager can't be obtained or any exception is thrown, because
    * the catch block swallows the error.
    */
   public boolean isMusicPlaying() {
      boolean retval = false;

      try {
         if(this.audioManager == null) {
            this.audioManager = (AudioManager)AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
         }

         retval = this.audioManager.isMusicActive();
      } catch (Exception e) {
         ;
      }

      return retval;
   }

   /**
    * Asks for focus only when music is already active; all exceptions are swallowed, so the call
    * can't fail outward.
    */
   public void requestMusicFocus() {
      try {
         if(this.audioManager == null) {
            this.audioManager = (AudioManager)AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
         }

         if(this.audioManager.isMusicActive()) {
            // A new listener is made on each call, with 3 and 1 passed as the stream type and
            // duration hint; RequestFocusListener ignores every focus change.
            this.audioManager.requestAudioFocus(new RequestFocusListener(this), 3, 1);
         }
      } catch (Exception e) {
         ;
      }

   }

   protected void onCreate(Bundle savedInstanceState) {
      // Reset before registering, so the flag matches the registration made just below.
      this.receiverRegistered = false;
      super.onCreate(savedInstanceState);
      this.registerFinishAllReceiver();
   }

   protected void onDestroy() {
      super.onDestroy();
      // Unregistering here pairs with the registration in onCreate.
      this.unregisterFinishAllReceiver();
   }

   protected void onResume() {
      super.onResume();
      String msg = "m_keepMusicOfPlayer = " + GameActivity.keepMusicOfPlayer;
      // The null check on the context guards the getSystemService call below; unlike the public
      // helpers, this path has no try/catch, so exceptions reach the caller.
      if(!GameActivity.keepMusicOfPlayer && AppUtils.getContext() != null) {
         if(this.audioManager == null) {
            this.audioManager = (AudioManager)AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
         }

         if(this.audioManager.isMusicActive()) {
            this.audioManager.requestAudioFocus(new ResumeFocusListener(this), 3, 1);
         }
      }

   }

   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Focus is requested only when the window gains focus, never when it loses it.
      if(hasFocus) {
         String msg = "m_keepMusicOfPlayer = " + GameActivity.keepMusicOfPlayer;
         if(!GameActivity.keepMusicOfPlayer && AppUtils.getContext() != null) {
            if(this.audioManager == null) {
               this.audioManager = (AudioManager)AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
            }

            if(this.audioManager.isMusicActive()) {
               this.audioManager.requestAudioFocus(new WindowFocusListener(this), 3, 1);
            }
         }
      }

   }
}
