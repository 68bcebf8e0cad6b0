package com.solsatra.android.GAND.GloftFAIP;

/** Color resource IDs for sign-in buttons, launcher UI, and text elements. */
public final class R$color {
    /** Dark theme button text color for default state. */
    public static final int common_google_signin_btn_text_dark_default = 2131296256;
    /** Dark theme button text color for disabled state. */
    public static final int common_google_signin_btn_text_dark_disabled = 2131296257;
    /** Dark theme button text color for focused state. */
    public static final int common_google_signin_btn_text_dark_focused = 2131296258;
    /** Dark theme button text color for pressed state. */
    public static final int common_google_signin_btn_text_dark_pressed = 2131296259;
    /** Light theme button text color for default state. */
    public static final int common_google_signin_btn_text_light_default = 2131296260;
    /** Light theme button text color for disabled state. */
    public static final int common_google_signin_btn_text_light_disabled = 2131296261;
    /** Light theme button text color for focused state. */
    public static final int common_google_signin_btn_text_light_focused = 2131296262;
    /** Light theme button text color for pressed state. */
    public static final int common_google_signin_btn_text_light_pressed = 2131296263;
    /** Button text color. */
    public static final int gi_button_text = 2131296264;
    /** Info text color. */
    public static final int gi_info_text = 2131296265;
    /** Title text color. */
    public static final int gi_tittle_text = 2131296266;
    /** Black color. */
    public static final int gi_black = 2131296267;
    /** Text color for dark-themed sign-in buttons. */
    public static final int common_google_signin_btn_text_dark = 2131296268;
    /** Text color for light-themed sign-in buttons. */
    public static final int common_google_signin_btn_text_light = 2131296269;
    /** Tint color for the sign-in button. */
    public static final int common_google_signin_btn_tint = 2131296270;
}
