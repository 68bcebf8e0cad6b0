package com.solsatra.android.GAND.GloftFAIP;

/** XML resource IDs for configuration files. */
public final class R$xml {
    /** Provider paths configuration. */
    public static final int provider_paths = 2131034112;
}
