/*
 * Entry activity that either forwards to the SolsatraDRM activity and finishes, or, when
 * GameActivity.licenseApproved is set or the intent carries a pn_data_bundle bundle or
 * StartFromOutMem string, writes fixed settings into static fields of GameActivity, DeviceConfig,
 * GameCanvas and AppUtils before initialising the wrapper. On that configured path, setupLayout
 * shows a black full-size view and posts DisplaySizeTask to it. onResume builds the DeviceLayout
 * only after screenWidth and screenHeight are both nonzero. Request code 274 ties exit handling
 * together: onActivityResult and onDestroy return it as the result and close the child started
 * with it once GameActivity.exitRequested is set, and onDestroy then ends the process.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.canvas.GameCanvas;
import app.game.GameActivity;
import app.game.MusicActivity;
import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.DeviceConfig;
import com.solsatra.android.wrapper.DeviceLayout;
import com.solsatra.android.wrapper.ImmersiveModeHelper;

/**
 * Launcher activity.
 *
 * Hands off to SolsatraDRM unless the DRM check already ran or the intent
 * carries the pn_data_bundle or StartFromOutMem extra; otherwise it fills in
 * the wrapper and game settings and shows a black placeholder view.
 */
public class Start extends MusicActivity {

    public StartHelper helper = null;
    /**
     * Set first thing in onCreate on both paths, including the one that finishes at once.
     */
    public static Start mainInstance = null;
    /**
     * Both start at 0 and nothing in this class assigns them, so onResume does nothing until other
     * code fills them in.
     */
    int screenHeight;
    int screenWidth;
    View splashView;

    /**
     * Set only when setupLayout runs, which happens only on the configured path, unlike
     * mainInstance.
     */
    public static Start currentInstance;

    // ------------------------------------------------------------------
    // setupLayout() -- shows a black full-size placeholder view
    // ------------------------------------------------------------------
    void setupLayout() {
        LinearLayout layout = new LinearLayout(this);
        currentInstance = this;
        splashView = new TextView(this);
        ViewGroup.LayoutParams fillParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(fillParentParams);
        layout.addView(splashView, splashParams);
        layout.setBackgroundColor(Color.parseColor("#FF000000"));
        splashView.setBackgroundColor(Color.parseColor("#FF000000"));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(fillParentParams);
        setContentView(layout);

        // Listen for window insets on Android 9+ (API 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Registered only from API 28, the level that introduced display cutout insets.
            layout.setOnApplyWindowInsetsListener(new CutoutInsetsListener(this));
        }

        // View.post queues the task on the UI thread, so it runs after onCreate has returned and
        // the content view is attached.
        splashView.post(new DisplaySizeTask(this));
    }

    // ------------------------------------------------------------------
    // onActivityResult() -- finishes when an exit was requested
    // ------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!GameActivity.exiting) {
        }
        if (GameActivity.exitRequested) {
            if (requestCode == 274) {
                setResult(274);
                finishActivity(274);
            }
            // Finishes for any request code once an exit is requested; the 274 result is set only
            // for that code.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------
    // onCreate -- entry point
    // ------------------------------------------------------------------
    @Override
    public void onCreate(Bundle bundle) {
        mainInstance = this;

        // Started with a notification bundle or the StartFromOutMem extra
        boolean fromPushOrOut = getIntent().getExtras() != null
                && (getIntent().getExtras().getBundle("pn_data_bundle") != null
                        || getIntent().getExtras().getString("StartFromOutMem") != null);

        // Otherwise route through SolsatraDRM
        if (GameActivity.licenseApproved || fromPushOrOut) {

            GameActivity.gameInstance = this;

            DeviceConfig.orientation = "sensorLandscape";

            GameCanvas.setScale(1.0F, 1.0F);

            // Comparing the empty string with a non-empty name never yields 0, so both align flags
            // end up false.
            DeviceConfig.singleAxisAutoAlign = "".compareTo("Single_axis_auto_align") == 0;
            DeviceConfig.multiAxisAutoAlign = "".compareTo("Multiple_axis_auto_align") == 0;
            GameCanvas.setBilinearFilter(false);
            GameCanvas.setPassThroughKeys(true);
            GameCanvas.setSoftKeyLeft(-7);
            GameCanvas.setSoftKeyRight(-8);
            GameActivity.musicEnabled = false;
            GameActivity.keyLocked = false;
            GameActivity.pauseOnFocusLoss = false;
            GameActivity.soundPaused = false;
            GameActivity.debugMode = false;
            GameActivity.touchEnabled = true;
            GameActivity.showLogo = true;
            GameActivity.useNetwork = false;
            GameActivity.trialMode = false;
            GameActivity.maxRetries = 5;
            DeviceConfig.useFullscreen = false;
            DeviceConfig.hideStatusBar = false;
            DeviceConfig.useWakeLock = false;
            DeviceConfig.useSensors = false;
            DeviceConfig.keepScreenOn = false;
            DeviceConfig.allowRotation = false;
            // Identical strings compare to 0, so this is always true.
            DeviceConfig.orientationLocked = "sensorLandscape".compareTo("sensorLandscape") == 0;
            AppUtils.stateA = 0;
            AppUtils.stateB = 0;
            AppUtils.stateC = 0;
            AppUtils.stateD = 0;
            AppUtils.stateE = 0;
            GameActivity.skipIntro = false;
            GameActivity.hasUpdate = false;
            GameActivity.paused = false;
            GameActivity.rendering = true;
            DeviceConfig.storeName = "GAND";
            DeviceConfig.analyticsEnabled = false;
            DeviceConfig.debugLogging = false;
            DeviceConfig.platformCode = "FASP";
            DeviceConfig.buildCode = "BFLL";
            DeviceConfig.buildVariant = "BFL4";
            DeviceConfig.useSound = false;
            DeviceConfig.useVibration = false;
            DeviceConfig.engineVersion = "14.0";
            DeviceConfig.usePush = true;
            GameActivity.forceRestart = false;
            GameActivity.keepStartActivity = true;
            GameActivity.legacyMode = false;
            GameActivity.landscape = true;
            DeviceConfig.storeName = DeviceConfig.storeName;
            GameActivity.VERSION = "31100";
            GameActivity.VERSION_NAME = "3.1.1";
            DeviceConfig.orientationMode = 2;
            DeviceConfig.useAds = false;
            DeviceConfig.useBilling = false;
            DeviceConfig.useLocation = false;
            DeviceConfig.useCamera = false;
            DeviceConfig.enableNetwork = true;
            DeviceConfig.rotationIndex = 0;
            GameActivity.checkedNetwork = false;
            DeviceConfig.retryCount = 0;
            DeviceConfig.timeoutSeconds = 0;

            // When verify returns true, only super.onCreate runs, skipping AppUtils.init, the
            // layout and Pt init, while the settings above stay written.
            if (AppUtils.verify(this, "")) {
                super.onCreate(bundle);
                return;
            }

            // Called after every static setting above is written, so any superclass code reading
            // them sees the new values.
            super.onCreate(bundle);
            AppUtils.init(this);
            PrefsHelper.setContext(getApplicationContext());

            // Raised only on API 19 and later; this code never sets it false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DeviceConfig.isSdk19Plus = true;
            }
            ImmersiveModeHelper.enableImmersiveMode(this);
            GameActivity.exiting = false;
            DeviceConfig.useCrashReport = false;

            DeviceConfig.proxyHost = "";
            DeviceConfig.proxyPort = "";
            DeviceConfig.useProxy = false;

            setupLayout();

            if (!GameActivity.exiting) {
            }

            // Called after setupLayout, so the content view is already in place.
            Pt.getInstance().init();

        } else {
            Intent intent = new Intent();
            // Explicit component inside this app's own package: the package name followed by
            // .SolsatraDRM.
            intent.setClassName(getPackageName(), getPackageName() + ".SolsatraDRM");
            startActivity(intent);
            GameActivity.drmStarted = true;
            // super.onCreate must still run before finish, because Android throws if an Activity's
            // onCreate skips it.
            super.onCreate(bundle);
            finish();
        }
    }

    // ------------------------------------------------------------------
    // onDestroy -- cleanup on activity exit
    // ------------------------------------------------------------------
    @Override
    protected void onDestroy() {

        if (!GameActivity.exiting) {
        }

        // Both flags must be set; otherwise only the normal super.onDestroy runs.
        if (GameActivity.exitRequested && GameActivity.exiting) {
            setResult(274);
            finishActivity(274);

            if (GlotTrackingManager.getInstance() != null)
                GlotTrackingManager.getInstance().onDestroy();

            // System.exit ends the process, so super.onDestroy below is not reached on this path.
            System.exit(0);

        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // onPause / onResume -- onResume applies the screen layout once the
    // screen size is known
    // ------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Blocks the calling thread for one second before the size check; an interrupt is
            // swallowed and the check still proceeds.
            Thread.sleep(1000L);
        } catch (Exception e) {
        }

        // A zero dimension means the size is still unknown, so layout setup waits for a later
        // resume.
        if (screenWidth == 0 || screenHeight == 0) {
            return;
        }

        if (!GameActivity.exiting) {
        }

        if (GameActivity.exitRequested || isFinishing()) {
            return;
        }

        // Base dimensions are 800 by 480, matching the landscape orientation set in onCreate.
        DeviceLayout.baseWidth = 800;
        DeviceLayout.baseHeight = 480;
        DeviceLayout.gameCode = "GloftFAIP";
        DeviceLayout.configured = true;

        // Splitting the empty string gives a one-element array holding an empty string, not an
        // empty array.
        String[] j9Devices = "".split(",");
        String[] jmeDevices = "".split(",");

        // The new instance is not stored, so it matters only through what its constructor does.
        new DeviceLayout(this, 0.01f, j9Devices, jmeDevices, "com.solsatra.android.GAND.GloftFAIP");
        DeviceLayout.applyDisplaySize(getPackageManager(), screenWidth, screenHeight);

    }

}
