package app.game;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.widget.Toast;

import app.canvas.MenuItem;
import app.canvas.Screen;
import app.canvas.ScreenManager;

import com.solsatra.android.GAND.GloftFAIP.GlotTrackingManager;
import com.solsatra.android.GAND.GloftFAIP.PrefsHelper;
import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.DeviceConfig;
import com.solsatra.android.wrapper.IgpConfig;
import com.solsatra.android.wrapper.TimeTamperDetector;
import com.solsatra.config.SessionManager;

import java.io.IOException;
import java.io.InputStream;

import java.util.Timer;

/**
 * Base of the game activities, in the role of a MIDlet: startGame, pauseGame and resetGame are its
 * startApp, pauseApp and destroyApp, and getAppProperty reads the app's properties, which are the
 * manifest's meta-data.
 */
public abstract class GameActivity extends MusicActivity {
   public static GameActivity instance;
   /** Its resume() and pause() start and pause the game; the canvas calls them on focus changes. */
   public static GameActivity interruptHandler;
   public static Activity gameInstance;
   public static PowerManager powerManager;
   public static Toast currentToast;
   /** The app's properties: the manifest's meta-data. */
   public static Bundle settings;

   public static boolean exiting, exitRequested, drmStarted, keepStartActivity, keepMusicOfPlayer;
   /** Set by the licence screen once the licence is approved; Start then skips it. */
   public static boolean licenseApproved;
   public static boolean musicEnabled, keyLocked, pauseOnFocusLoss, soundPaused, debugMode, touchEnabled,
         showLogo, useNetwork, trialMode, skipIntro, hasUpdate, paused, rendering, forceRestart, legacyMode,
         landscape, checkedNetwork, screenOnFlagSet, ignoreInterrupts, ignoreResume, ignoreQueuedResume,
         drawingDisabled, alwaysRender, lockedTracking;
   public static int maxRetries, overlayState;
   public static String VERSION, VERSION_NAME, gameName, gameVersion, suiteVersion;

   /** Reports a tampered clock through the tracker; it runs from the tracker's start to the game's end. */
   private static TimeTamperDetector timeTamperDetector;

   private boolean gameStarted;
   private Timer pollTimer;

   public abstract void startGame();

   protected abstract void pauseGame();

   public abstract void resetGame(boolean unconditional);

   /** The value of an app property, or null when the manifest has none of that name. */
   public static String getAppProperty(Context context, String key) {
      try {
         return getSetting(context.getPackageManager()
               .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData, key);
      } catch (PackageManager.NameNotFoundException e) {
         return null;
      }
   }

   public static String getMetaData(Context context, String key) {
      return getAppProperty(context, key);
   }

   public static String readConfig(Context context, String key) {
      return getAppProperty(context, key);
   }

   public static String readConfig(Dialog dialog, String key) {
      return getAppProperty(dialog.getContext(), key);
   }

   public static String getSetting(Bundle settings, String key) {
      Object value = settings == null ? null : settings.get(key);
      return value == null ? null : value.toString();
   }

   public String getAppProperty(String key) {
      return getAppProperty(this, key);
   }

   /** Hands an address to the platform: a view intent opens it. */
   public void platformRequest(String url) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
   }

   /** True while the keyguard shows or the screen is off. */
   public static boolean isLocked() {
      KeyguardManager keyguard = (KeyguardManager)AppUtils.getContext().getSystemService(Context.KEYGUARD_SERVICE);
      return keyguard.isKeyguardLocked() || powerManager != null && !powerManager.isInteractive();
   }

   /** Starts the game, or resumes it after a pause. */
   public void resume() {
      if(!gameStarted || paused) {
         gameStarted = true;
         paused = false;
         startGame();
      }
   }

   /** Pauses the game once it has started. */
   public void pause() {
      if(gameStarted && !paused) {
         paused = true;
         pauseGame();
      }
   }

   /** Keeps the screen on while DeviceConfig asks for it; the poll timer calls it. */
   public void poll() {
      runOnUiThread(DeviceConfig.keepScreenOn ? new ScreenOnRunnable(this) : new ScreenOffRunnable(this));
   }

   /** The platform check failed: the game ends. */
   public void resumeAfterCheck() {
      exitRequested = true;
      finish();
   }

   /** The options menu holds the current screen's items. */
   public boolean onPrepareOptionsMenu(Menu menu) {
      menu.clear();
      Screen screen = ScreenManager.attach(this).getCurrentScreen();
      for(int i = 0; screen != null && i < screen.items.size(); i++) {
         menu.add(0, i, 0, ((MenuItem)screen.items.get(i)).getLabel());
      }
      return menu.size() > 0;
   }

   /** The chosen item goes to the current screen's listener. */
   public boolean onOptionsItemSelected(android.view.MenuItem choice) {
      Screen screen = ScreenManager.attach(this).getCurrentScreen();
      if(screen.listener != null) {
         screen.listener.onItemSelected((MenuItem)screen.items.get(choice.getItemId()), screen);
      }
      return true;
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      instance = this;
      interruptHandler = this;
      AppUtils.init(this);
      AppUtils.started = true;
      PrefsHelper.setContext(getApplicationContext());
      powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
      try {
         settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
      } catch (PackageManager.NameNotFoundException e) {
      }
      gameName = getAppProperty("MIDlet-Name");
      gameVersion = getAppProperty("MIDlet-Version");
      suiteVersion = gameVersion;
      IgpConfig.initialize(this);
      NullHooks.onCreate(savedInstanceState);
      StubHooks.onCreate(savedInstanceState);
      PlatformHooks.onCreate(savedInstanceState);
      GuardHooks.onCreate(savedInstanceState);
      pollTimer = new Timer(true);
      pollTimer.schedule(new PollTask(this), 1000L, 1000L);
      startTracking();
      resume();
   }

   /** Starts the tracker with the app's properties and the events descriptor (assets/events.json). */
   private void startTracking() {
      String events = "";
      try (InputStream in = AppUtils.getResourceAsStream("/events.json")) {
         events = new String(in.readAllBytes(), "UTF-8");
      } catch (IOException e) {
      }
      SessionManager.create(getAppProperty("GLOT-APP-ID"), getAppProperty("GAME-IGP-CODE"),
            GlotTrackingManager.getStaticAnonId(), events, getAppProperty("GLOT-DATA-CENTER"));
      // The detector reports through the tracker: it starts only when the tracker could (with the device's vendor id).
      String vendorId = GlotTrackingManager.getInstance().getVendorId();
      if(timeTamperDetector == null && vendorId != null && !vendorId.isEmpty()) {
         timeTamperDetector = new TimeTamperDetector(0);
         timeTamperDetector.start();
      }
   }

   protected void onStart() {
      super.onStart();
      NullHooks.onStart();
      StubHooks.onStart();
      PlatformHooks.onStart();
      GuardHooks.onStart();
   }

   protected void onRestart() {
      super.onRestart();
      NullHooks.onRestart();
      StubHooks.onRestart();
      PlatformHooks.onRestart();
      GuardHooks.onRestart();
   }

   protected void onResume() {
      super.onResume();
      AppUtils.init(this);
      NullHooks.onResume();
      StubHooks.onResume();
      PlatformHooks.onResume();
      GuardHooks.onResume();
      SessionManager.getInstance().start();
      resume();
   }

   protected void onPause() {
      super.onPause();
      NullHooks.onPause();
      StubHooks.onPause();
      PlatformHooks.onPause();
      GuardHooks.onPause();
      SessionManager.getInstance().pause();
      pause();
      // The result of a finishing game reaches Start before the game is destroyed: Start ends the app on it.
      if(isFinishing()) {
         exitRequested = true;
      }
   }

   protected void onStop() {
      super.onStop();
      NullHooks.onStop();
      StubHooks.onStop();
      PlatformHooks.onStop();
      GuardHooks.onStop();
   }

   protected void onDestroy() {
      pollTimer.cancel();
      NullHooks.onDestroy();
      StubHooks.onDestroy();
      PlatformHooks.onDestroy();
      GuardHooks.onDestroy();
      if(isFinishing()) {
         SessionManager.getInstance().shutdown();
         if(timeTamperDetector != null) {
            timeTamperDetector.stop();
            timeTamperDetector = null;
         }
         resetGame(true);
         exitRequested = true;
         exiting = true;
      }
      super.onDestroy();
   }

   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      NullHooks.onWindowFocusChanged(hasFocus);
      StubHooks.onWindowFocusChanged(hasFocus);
      PlatformHooks.onWindowFocusChanged(hasFocus);
      GuardHooks.onWindowFocusChanged(hasFocus);
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      NullHooks.onActivityResult(requestCode, resultCode, data);
      StubHooks.onActivityResult(requestCode, resultCode, data);
      PlatformHooks.onActivityResult(requestCode, resultCode, data);
      GuardHooks.onActivityResult(requestCode, resultCode, data);
   }

   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      NullHooks.onNewIntent(intent);
      StubHooks.onNewIntent(intent);
      PlatformHooks.onNewIntent(intent);
      GuardHooks.onNewIntent(intent);
   }

   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      NullHooks.onConfigurationChanged(newConfig);
      StubHooks.onConfigurationChanged(newConfig);
      PlatformHooks.onConfigurationChanged(newConfig);
      GuardHooks.onConfigurationChanged(newConfig);
   }

   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      NullHooks.onSaveInstanceState(outState);
      StubHooks.onSaveInstanceState(outState);
      PlatformHooks.onSaveInstanceState(outState);
      GuardHooks.onSaveInstanceState(outState);
   }
}
