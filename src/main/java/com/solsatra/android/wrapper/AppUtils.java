package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.game.GameActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's shared state: the context that the activities hand over at their start.
 */
public class AppUtils {
    private static Context context;
    public static boolean debugEnabled;
    public static boolean resumeBlocked;
    /** Set once the game activity runs in this process. */
    public static boolean started;
    public static int stateA, stateB, stateC, stateD, stateE;
    static Toast toast;
    /** The WebView's user agent (UserAgentFetcher). */
    static String userAgent;
    /** The advertising id and its status: 0 tracking allowed, 1 limited, 2 no Play services, 4 failed (GoogleAdIdFetcher). */
    static String googleAdId;
    static int googleAdIdStatus;
    /** The last device angle that counted as a turn, and whether one happened (OrientationListener). */
    static int lastOrientation;
    static boolean orientationChanged;
    private static OrientationListener orientationListener;

    /** Takes the activity as the app's context; the first call starts what feeds the device values. */
    public static void init(Activity activity) {
        context = activity;
        if (orientationListener == null) {
            orientationListener = new OrientationListener(activity.getApplicationContext());
            orientationListener.enable();
            new GoogleAdIdFetcher().start();
            activity.runOnUiThread(new UserAgentFetcher());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return (Activity) context;
    }

    /** A data file of src/main/assets, named like "/1", or null when there is none. */
    public static InputStream getResourceAsStream(String name) {
        try {
            return context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
        } catch (IOException e) {
            return null;
        }
    }

    static void setOrientationChanged(boolean changed) {
        orientationChanged = changed;
    }

    public static String getGoogleAdId() {
        return googleAdId;
    }

    public static int getGoogleOptOutStatus() {
        return googleAdIdStatus;
    }

    /** An app property (the manifest's meta-data), or null. */
    public static String lookupValue(String key) {
        return GameActivity.getAppProperty(context, key);
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the start must stop: the build names the package it was made for ("" names none),
     * and this one is another.
     */
    public static boolean verify(Activity activity, String expectedPackage) {
        return expectedPackage.length() > 0 && !expectedPackage.equals(activity.getPackageName());
    }
}
