package com.solsatra.android.GAND.GloftFAIP;

import android.view.DisplayCutout;

/**
 * The display cutout of the launcher's window, or null when the screen has none.
 */
public class StartHelper {
    final DisplayCutout cutout;

    StartHelper(DisplayCutout cutout) {
        this.cutout = cutout;
    }
}
