/*
 * Static lifecycle hooks in which only onResume does any work: it fetches the IntegrityGuard
 * singleton and either shows its warning when isTampered reports true or calls init otherwise.
 * Every other hook has an empty body, and onStop is package-private while the rest are public.
 */
package app.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftFAIP.IntegrityGuard;

public class GuardHooks {

   public static void onCreate(Bundle savedInstanceState) {
   }

   public static void onDestroy() {
   }

   public static void onPause() {
   }

   public static void onResume() {
      IntegrityGuard ig = IntegrityGuard.getInstance();
      // The two branches never both run, so init is skipped whenever a warning is shown.
      if(ig.isTampered()) {
         ig.showWarning();
      } else {
         ig.init();
      }

   }

   public static void onStart() {
   }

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
