/*
 * Dialog key listener that, on Back, finishes the AppUtils context, which must be an Activity,
 * then ends the process; other keys stay unhandled.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnBackKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			((Activity) AppUtils.getContext()).finish();
			System.exit(0);
		}
		return false;
	}
}
