/*
 * Dialog key listener that ends the process on Back; returning true marks every key, Back or not,
 * as handled.
 */
package com.solsatra.android.wrapper;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitOnBackKeyListener implements DialogInterface.OnKeyListener{

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			System.exit(0);
		}
		return true;
	}
}
