package com.solsatra.android.GAND.GloftFAIP;

/** Declarable styles for custom Google Play Services view components. */
public final class R$styleable {
    /** Attributes for ads views: ad size, ad sizes, and ad unit ID. */
    public static final int[] AdsAttrs = {
            0x7f010006,
            0x7f010007,
            0x7f010008
    };

    /** Attributes for LoadingImageView: aspect ratio and circle crop. */
    public static final int[] LoadingImageView = {
            0x7f010000,
            0x7f010001,
            0x7f010002
    };

    /** Attributes for SignInButton: button size, color scheme, and scope URIs. */
    public static final int[] SignInButton = {
            0x7f010003,
            0x7f010004,
            0x7f010005
    };

    /** Index for the ad size attribute within AdsAttrs array. */
    public static final int AdsAttrs_adSize = 0;
    /** Index for the ad sizes attribute within AdsAttrs array. */
    public static final int AdsAttrs_adSizes = 1;
    /** Index for the ad unit ID attribute within AdsAttrs array. */
    public static final int AdsAttrs_adUnitId = 2;
    /** Index for the aspect ratio adjust attribute within LoadingImageView array. */
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    /** Index for the aspect ratio attribute within LoadingImageView array. */
    public static final int LoadingImageView_imageAspectRatio = 1;
    /** Index for the circle crop attribute within LoadingImageView array. */
    public static final int LoadingImageView_circleCrop = 2;
    /** Index for the button size attribute within SignInButton array. */
    public static final int SignInButton_buttonSize = 0;
    /** Index for the color scheme attribute within SignInButton array. */
    public static final int SignInButton_colorScheme = 1;
    /** Index for the scope URIs attribute within SignInButton array. */
    public static final int SignInButton_scopeUris = 2;
}
