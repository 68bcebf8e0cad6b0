package com.solsatra.android.GAND.GloftFAIP;

/** Attribute resource IDs for ad, image view and sign-in button configurations. */
public final class R$attr {
    /** Single ad size for banner ads. */
    public static final int adSize = 2130771974;
    /** Multiple ad sizes for an ad view. */
    public static final int adSizes = 2130771975;
    /** Ad unit identifier. */
    public static final int adUnitId = 2130771976;
    /** Google Sign-In button size variant. */
    public static final int buttonSize = 2130771971;
    /** Whether image views have circular cropping applied. */
    public static final int circleCrop = 2130771970;
    /** Color scheme for Google Sign-In button (light, dark, etc.). */
    public static final int colorScheme = 2130771972;
    /** Target aspect ratio for loading image views. */
    public static final int imageAspectRatio = 2130771969;
    /** How the image aspect ratio is adjusted. */
    public static final int imageAspectRatioAdjust = 2130771968;
    /** Scope URIs requested during Google Sign-In. */
    public static final int scopeUris = 2130771973;
}
