package com.solsatra.android.GAND.GloftFAIP;

/**
 * Layout resource IDs for this module.
 */
public final class R$layout {

    /** Main layout. */
    public static final int main = 2130968578;

    /** License Info layout. */
    public static final int gloftdrm_layout_license_info = 2130968577;

    /** Logo layout. */
    public static final int gi_layout_logo = 2130968576;
}
