/*
 * Consumes the Back key so it cannot dismiss the dialog; other keys return false and are handled
 * as usual.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps Back from closing the licence check's progress dialog.
 */
class BlockBackKeyListener implements DialogInterface.OnKeyListener {
    final SolsatraDRM drm;

    BlockBackKeyListener(SolsatraDRM drm) {
        this.drm = drm;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
