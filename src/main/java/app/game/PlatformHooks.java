/*
 * Static lifecycle hooks with empty bodies throughout; any call returns at once without side
 * effects. Its signatures match GuardHooks and NullHooks.
 */
package app.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class PlatformHooks {

   public static void onCreate(Bundle savedInstanceState) {
   }

   public static void onDestroy() {
   }

   public static void onPause() {
   }

   public static void onResume() {
   }

   public static void onStart() {
   }

   /**
    * Package-private, so it can only be called from app.game.
    */
   static void onStop() {
   }

   public static void onWindowFocusChanged(boolean hasFocus) {
   }

   public static void onActivityResult(int requestCode, int resultCode, Intent data) {
   }

   public static void onNewIntent(Intent intent) {
   }

   public static void onConfigurationChanged(Configuration newConfig) {
   }

   public static void onRestart() {
   }

   public static void onSaveInstanceState(Bundle outState) {
   }
}
