package com.solsatra.android.GAND.GloftFAIP;

/** Mipmap resource IDs for icons. */
public final class R$mipmap {
    /** Default app launcher icon. */
    public static final int ic_launcher = 2130903040;
    /** Icon named pn8. */
    public static final int ic_pn8 = 2130903041;
}
