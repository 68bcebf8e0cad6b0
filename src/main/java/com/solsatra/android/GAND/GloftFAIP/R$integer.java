package com.solsatra.android.GAND.GloftFAIP;

/** Integer resource IDs. */
public final class R$integer {
    /** Google Play Services version. */
    public static final int google_play_services_version = 2131165184;
}
