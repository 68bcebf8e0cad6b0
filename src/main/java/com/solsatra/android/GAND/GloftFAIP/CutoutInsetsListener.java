/*
 * Rebuilds the host Start activity's StartHelper from the display cutout each time window insets
 * are dispatched, and passes the insets on unchanged.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.view.View;
import android.view.WindowInsets;

class CutoutInsetsListener implements View.OnApplyWindowInsetsListener {
    final Start host;

    CutoutInsetsListener(Start host) {
        this.host = host;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        host.helper = new StartHelper(insets.getDisplayCutout());
        return insets;
    }
}
