package com.solsatra.android.GAND.GloftFAIP;

/**
 * Where the licence screen hands over once the licence is approved.
 */
class LicenseChecker {
    static String startSuffix = ".Start";
}
