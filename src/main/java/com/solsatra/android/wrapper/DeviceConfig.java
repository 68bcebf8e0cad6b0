package com.solsatra.android.wrapper;

/**
 * The device and build settings that Start fills in before the game starts.
 */
public class DeviceConfig {
    /** The screen orientation, as the manifest names it ("sensorLandscape", "portrait"). */
    public static String orientation = "sensorLandscape";
    public static String storeName, platformCode, buildCode, buildVariant, engineVersion, proxyHost, proxyPort;
    public static boolean singleAxisAutoAlign, multiAxisAutoAlign, useFullscreen, hideStatusBar, useWakeLock,
            useSensors, keepScreenOn, allowRotation, orientationLocked, analyticsEnabled, debugLogging, useSound,
            useVibration, usePush, useAds, useBilling, useLocation, useCamera, enableNetwork, isSdk19Plus,
            useCrashReport, useProxy, useRealDisplaySize, useGLLibInstances, forceGLLibInstances;
    public static int orientationMode, rotationIndex, retryCount, timeoutSeconds, forcedWidth, forcedHeight;
}
