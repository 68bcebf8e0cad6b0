package com.solsatra.android.GAND.GloftFAIP;

/** Raw resource IDs for keys, checksums, and data files. */
public final class R$raw {
    /** CRC data file. */
    public static final int crc = 2131099649;
    /** Google services configuration file. */
    public static final int google_services = 2131099650;
    /** Public key data. */
    public static final int pbkey = 2131099651;
    /** Serial key file. */
    public static final int serialkey = 2131099652;
    /** Generic content raw resource. */
    public static final int content = 2131099648;
}
