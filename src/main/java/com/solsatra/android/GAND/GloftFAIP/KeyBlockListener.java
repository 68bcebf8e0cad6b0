/*
 * Dialog key listener that consumes every key event, including Back, so keys never reach the
 * dialog's default handling.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyBlockListener implements DialogInterface.OnKeyListener {
    final ActivityMessage activity;

    KeyBlockListener(ActivityMessage activityMessage) {
        this.activity = activityMessage;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
