/*
 * Shows text as a short toast, first cancelling any toast still held in AppUtils.toast so only the
 * newest stays visible.
 */
package com.solsatra.android.wrapper;

import android.widget.Toast;

final class ShowToastTask implements Runnable {
	
	final String text;
	ShowToastTask(String val) {
		text = val;
	}

	@Override
	public void run() {
		if (AppUtils.toast != null) {
			AppUtils.toast.cancel();
		}
		AppUtils.toast = Toast.makeText(AppUtils.getContext(), text, Toast.LENGTH_SHORT);
		AppUtils.toast.show();
	}
}
