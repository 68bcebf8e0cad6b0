package com.solsatra.android.wrapper;

/**
 * Settings of the wrapper screens: the orientation (non-zero: landscape), the tracking mode of the
 * promotion links and the carrier they name.
 */
public class WindowOffsets {
    public static int orientation;
    public static int trackingMode;
    public static String carrier = "";
}
