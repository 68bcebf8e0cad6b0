/*
 * Holds a pending language index and tablet flag. It copies them into IGPFreemiumActivity's static
 * fields and calls its showOverlay whenever the values change or the dialog is dismissed.
 */
package com.solsatra.freemium;

import com.solsatra.android.GAND.GloftFAIP.IGPFreemiumActivity;

public class FreemiumController {

    /**
     * If setPending has not been called yet, applyState pushes these defaults: false and 0.
     */
    private static boolean pendingTablet = false;
    private static int pendingLanguage = 0;

    public static void dismissDialog() {
        if (IGPFreemiumActivity.instance != null) {
            IGPFreemiumActivity.instance.dismiss();
        }

        // Runs even when no activity instance exists, so showOverlay is always called again with
        // the pending values.
        applyState();
    }

    public static void setPending(int languageIndex, boolean tablet) {
        pendingLanguage = languageIndex;
        pendingTablet = tablet;
        // New values take effect at once, not on the next dismissal.
        applyState();
    }

    public static boolean isRunning() {
        return IGPFreemiumActivity.overlayShown;
    }

    public static void applyState() {
        IGPFreemiumActivity.langIndex = pendingLanguage;
        IGPFreemiumActivity.isTablet = pendingTablet;
        IGPFreemiumActivity.showOverlay();
    }
}
