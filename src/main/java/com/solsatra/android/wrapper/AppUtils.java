package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.game.GameActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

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
    /** GamePermission asks for a permission only while its level is above 0. */
    public static int phoneStatePermissionLevel = 1, storagePermissionLevel = 1, locationPermissionLevel = 1,
            smsPermissionLevel = 1, accountsPermissionLevel = 1, cameraPermissionLevel = 1;
    /** GamePermission's answers, and the follow-up requests that it has in flight. */
    public static boolean phoneStateGranted, storageGranted, locationGranted, smsGranted, accountsGranted,
            cameraGranted, readExternalRequested, readSmsRequested, receiveSmsRequested;
    /** The game's languages, in the order of its translated texts (IntegrityGuard.languageStringIds). */
    private static final String[] languageCodes = {"en", "de", "fr", "it", "sp", "br", "pt", "jp", "sc", "kr", "ru",
            "tr", "pl", "cz", "nl", "th", "vi", "ar", "id", "zh", "es_latam"};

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

    /** The tracker's log file, once openLogFile has opened it. */
    public static Writer logFile;
    /** The active network as getNetworkType last read it; resetConnectionState makes it read it again. */
    private static NetworkInfo networkInfo;

    /** Takes the game activity as the context when none was handed over yet. */
    public static void ensureInitialized() {
        if (context == null && GameActivity.instance != null)
            init(GameActivity.instance);
    }

    /** The phone's device id, or "" when the device keeps it from apps. */
    public static String getDeviceId() {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** A web address as this device sends it: here, unchanged. */
    public static String prepareUrl(String url) {
        return url;
    }

    /** The id that the system gives this app on this device (ANDROID_ID), or null. */
    public static String getVendorId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceCode() {
        return Build.DEVICE;
    }

    /** Seconds since 1970 when the app was first installed, or 0. */
    public static long getInstallTime() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getTargetSdk() {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** The ConnectivityManager type of the active network, or -1 without one. */
    public static int getNetworkType() {
        if (networkInfo == null)
            networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    public static void resetConnectionState() {
        networkInfo = null;
    }

    /** The local wall-clock time in milliseconds: UTC plus the zone's offset. */
    public static long getLocalTimeMillis() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    /** The package that installed the app, or "". */
    public static String getStoreCode() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /** The device's IMEI, or "0" when the app may not read it. */
    public static String getManufacturerCode() {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "0" : imei;
        } catch (RuntimeException e) {
            return "0";
        }
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /** Whether the user lets apps track them through the advertising id. */
    public static boolean isTrackingEnabled() {
        return googleAdIdStatus != 1;
    }

    public static String getSerialCode() {
        return Build.SERIAL;
    }

    /** The SIM state (TelephonyManager.SIM_STATE_*), or -2 without telephony. */
    public static int getOperatorStatus() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? -2 : telephony.getSimState();
    }

    /** QA's debug settings: the app property DEBUG-INFO, JSON with a "GLOT" object, or null. */
    public static String getDebugInfo() {
        return lookupValue("DEBUG-INFO");
    }

    /** Opens the tracker's log file in GlotDebug/gv3 on the external storage and writes header. */
    public static void openLogFile(String name, boolean append, String header) throws IOException {
        logFile = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/GlotDebug/gv3", name), append);
        logFile.write(header);
    }

    public static String sha1Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String loadPreference(String key, String defaultValue, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void savePreference(String key, String value, String prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static boolean readBoolean(String key, boolean defaultValue, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value, String prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The index of a game language code (any case), or -1 for one the game lacks. */
    public static int getLanguageIndex(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    /** The SIM's phone number, or "" when it is unknown or may not be read. */
    public static String getLineNumber() {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The permission screen is gone: the follow-up requests that it made get no answer. */
    public static void clearState() {
        readExternalRequested = readSmsRequested = receiveSmsRequested = false;
    }

    /** CounterStore's counter, kept in the app's preferences. */
    public static long readCounter() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong("counter", 0);
    }

    public static String readCounterText() {
        return String.valueOf(readCounter());
    }

    public static void writeCounter(long value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong("counter", value).commit();
    }
}
