package com.solsatra.android.GAND.GloftFAIP;

/** Drawable resource IDs for icons, buttons, logos, and background images. */
public final class R$drawable {
    /** Background image. */
    public static final int ic_background = 2130837530;
    /** Application launcher icon. */
    public static final int ic_launcher = 2130837531;
    /** Icon-style sign-in button, dark variant. */
    public static final int common_google_signin_btn_icon_dark = 2130837506;
    /** Icon-style sign-in button, dark variant, focused state. */
    public static final int common_google_signin_btn_icon_dark_focused = 2130837507;
    /** Icon-style sign-in button, dark variant, normal state. */
    public static final int common_google_signin_btn_icon_dark_normal = 2130837508;
    /** Icon-style sign-in button, dark variant, normal background. */
    public static final int common_google_signin_btn_icon_dark_normal_background = 2130837509;
    /** Icon-style sign-in button, disabled state. */
    public static final int common_google_signin_btn_icon_disabled = 2130837510;
    /** Icon-style sign-in button, light variant. */
    public static final int common_google_signin_btn_icon_light = 2130837511;
    /** Icon-style sign-in button, light variant, focused state. */
    public static final int common_google_signin_btn_icon_light_focused = 2130837512;
    /** Icon-style sign-in button, light variant, normal state. */
    public static final int common_google_signin_btn_icon_light_normal = 2130837513;
    /** Icon-style sign-in button, light variant, normal background. */
    public static final int common_google_signin_btn_icon_light_normal_background = 2130837514;
    /** Text-style sign-in button, dark variant. */
    public static final int common_google_signin_btn_text_dark = 2130837515;
    /** Text-style sign-in button, dark variant, focused state. */
    public static final int common_google_signin_btn_text_dark_focused = 2130837516;
    /** Text-style sign-in button, dark variant, normal state. */
    public static final int common_google_signin_btn_text_dark_normal = 2130837517;
    /** Text-style sign-in button, dark variant, normal background. */
    public static final int common_google_signin_btn_text_dark_normal_background = 2130837518;
    /** Text-style sign-in button, disabled state. */
    public static final int common_google_signin_btn_text_disabled = 2130837519;
    /** Text-style sign-in button, light variant. */
    public static final int common_google_signin_btn_text_light = 2130837520;
    /** Text-style sign-in button, light variant, focused state. */
    public static final int common_google_signin_btn_text_light_focused = 2130837521;
    /** Text-style sign-in button, light variant, normal state. */
    public static final int common_google_signin_btn_text_light_normal = 2130837522;
    /** Text-style sign-in button, light variant, normal background. */
    public static final int common_google_signin_btn_text_light_normal_background = 2130837523;
    /** Close button icon. */
    public static final int close_but = 2130837504;
    /** Open-on-phone icon. */
    public static final int common_full_open_on_phone = 2130837505;
    /** Standard-color "G" icon. */
    public static final int googleg_standard_color_18 = 2130837529;
    /** Disabled-color "G" icon. */
    public static final int googleg_disabled_color_18 = 2130837528;
    /** Translucent box for the DRM screen. */
    public static final int gi_alpha_box_drm = 2130837524;
    /** Company logo. */
    public static final int gi_solsatra_logo = 2130837525;
    /** Title logo image. */
    public static final int gi_logo_tittle = 2130837526;
    /** Top bar background. */
    public static final int gi_top_bar = 2130837527;
    /** Information button icon. */
    public static final int info_but = 2130837532;
}
