/*
 * Constant integer IDs that layout XML and code use to name views, plus attribute choices such as
 * the sign-in button's size and color scheme values and the image view's adjust modes. Each value
 * here is distinct, so a lookup by ID always resolves to a single name.
 */
package com.solsatra.android.GAND.GloftFAIP;

public final class R$id {
    public static final int adjust_height = 0x7f0c0000;
    public static final int adjust_width = 0x7f0c0001;
    public static final int auto = 0x7f0c0006;
    public static final int bt_ly_license_info_ok = 0x7f0c000e;
    public static final int dark = 0x7f0c0007;
    public static final int gi_solsatra_logo = 0x7f0c000a;
    public static final int icon_only = 0x7f0c0003;
    public static final int light = 0x7f0c0008;
    public static final int none = 0x7f0c0002;
    public static final int standard = 0x7f0c0004;
    public static final int wide = 0x7f0c0005;
    public static final int FrameLayout00 = 0x7f0c000c;
    public static final int txMessageLicense = 0x7f0c000f;
    public static final int FrameLayout01 = 0x7f0c0009;
    public static final int FrameLayoutDialog = 0x7f0c000d;
    public static final int FrameLayoutHeader = 0x7f0c0010;
    public static final int LogoImage = 0x7f0c0011;
    public static final int txtTittleMessage = 0x7f0c0012;

    public static final int LinearLayout01 = 0x7f0c000b;

}
