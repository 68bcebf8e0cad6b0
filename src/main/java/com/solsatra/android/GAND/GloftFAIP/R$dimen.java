package com.solsatra.android.GAND.GloftFAIP;

/** Dimension resource IDs for layout spacing, text sizes, and launcher UI elements. */
public final class R$dimen {
    /** Top padding for menu elements. */
    public static final int gi_menu_top_padding = 2131427328;
    /** Height of the center message area in menus. */
    public static final int gi_menu_center_message_height = 2131427329;
    /** Height of the center buttons area in menus. */
    public static final int gi_menu_center_buttons_height = 2131427330;
    /** Top size of the menu area. */
    public static final int gi_menu_top = 2131427331;
    /** Bottom size of the menu area. */
    public static final int gi_menu_bottom = 2131427332;
    /** Size of soft keys in the menu. */
    public static final int gi_menu_softkey = 2131427333;
    /** Width of buttons. */
    public static final int gi_button_width = 2131427334;
    /** Standard text size. */
    public static final int gi_text_size = 2131427335;
    /** Small text size. */
    public static final int gi_small_text_size = 2131427336;
    /** Height of the title bar. */
    public static final int gi_tittle_bar_size_h = 2131427337;
    /** Gap between logo and title. */
    public static final int gi_logo_tittle_gap = 2131427338;
    /** Title text size. */
    public static final int gi_text_tittle_size = 2131427339;
    /** Left/right margin of the bottom menu bar. */
    public static final int gi_menu_bottom_lr_margin = 2131427340;
    /** Padding (h) for downloading view elements. */
    public static final int gi_downloading_pading_h = 2131427341;
    /** Left/right padding for downloading view elements. */
    public static final int gi_downloading_pading_lr = 2131427342;
    /** Top/bottom padding for downloading view elements. */
    public static final int gi_downloading_pading_tb = 2131427343;
    /** Gap around small text elements. */
    public static final int gi_small_text_gap = 2131427344;
    /** Gap around indeterminate progress bars. */
    public static final int progress_bar_indet_gap = 2131427345;
    /** Left/right padding for text views. */
    public static final int gi_textview_pading_lr = 2131427346;
    /** Top padding for text views. */
    public static final int gi_textview_pading_top = 2131427347;
    /** Bottom padding for text views. */
    public static final int gi_textview_pading_botton = 2131427348;
    /** Top padding for web views. */
    public static final int gi_webview_padding_t = 2131427349;
    /** Bottom padding for web views. */
    public static final int gi_webview_padding_b = 2131427350;
    /** Main layout padding. */
    public static final int gi_main_layout_padding = 2131427351;
    /** Height of notification toast views. */
    public static final int gi_notif_toast_sizeH = 2131427352;
    /** Padding for notification toast images. */
    public static final int gi_notif_toast_image_padding = 2131427353;
    /** Size of notification toast images. */
    public static final int gi_notif_toast_image_size = 2131427354;
    /** Width of notification toast views. */
    public static final int gi_notif_toast_sizeW = 2131427355;
    /** Height of notification toast text elements. */
    public static final int gi_notif_toast_text_sizeH = 2131427356;
    /** Text size for notification toast body text. */
    public static final int gi_notif_toast_text_size = 2131427357;
    /** Text size for notification toast title text. */
    public static final int gi_notif_toast_title_size = 2131427358;
}
