package com.solsatra.android.GAND.GloftFAIP;

/** Style resource IDs for themes, dialogs, buttons, and text views. */
public final class R$style {
    /** Theme with no title bar. */
    public static final int Theme_wrapper_notitlebar = 2131361803;
    /** Theme with no title bar and fullscreen mode. */
    public static final int Theme_wrapper_notitlebar_fullscreen = 2131361802;
    /** Progress bar theme. */
    public static final int Theme_wrapper_progressbar = 2131361805;
    /** Horizontal progress bar theme. */
    public static final int Theme_wrapper_progressbar_horizontal = 2131361804;
    /** Theme with translucent background and no title. */
    public static final int Theme_wrapper_translucent_notitlebar = 2131361800;
    /** Translucent theme with fullscreen mode. */
    public static final int Theme_wrapper_translucent_notitlebar_fullscreen = 2131361801;
    /** Fullscreen black theme with no title bar. */
    public static final int Theme_wrapper_black_notitlebar_fullscreen = 2131361797;
    /** Dialog theme without fullscreen. */
    public static final int NoFullscreenDialogTheme = 2131361799;
    /** Dialog theme with no border. */
    public static final int NoBorderDialogTheme = 2131361798;
    /** IAP theme. */
    public static final int Theme_IAPTheme = 2131361792;
    /** Button style. */
    public static final int gi_Widget_Button = 2131361793;
    /** Button style for soft keys. */
    public static final int gi_Widget_ButtonSoftkey = 2131361794;
    /** Text view style. */
    public static final int gi_Widget_TextView = 2131361795;
    /** Text view style for titles. */
    public static final int gi_Widget_TextViewTittle = 2131361796;
}
