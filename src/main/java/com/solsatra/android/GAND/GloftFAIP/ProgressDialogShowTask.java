package com.solsatra.android.GAND.GloftFAIP;

import android.app.ProgressDialog;

/**
 * Shows the loading message over the premium overlay while its page loads.
 */
final class ProgressDialogShowTask implements Runnable {
	/** The loading dialog that shows, if any; ProgressDialogDismissTask dismisses it. */
	static ProgressDialog progress;

	final IGPFreemiumActivity overlay;
	final String text;

	ProgressDialogShowTask(IGPFreemiumActivity overlay, String text) {
		this.overlay = overlay;
		this.text = text;
	}

	public void run() {
		if (progress != null) {
			progress.dismiss();
		}
		progress = ProgressDialog.show(overlay.getContext(), null, text, true, true);
	}
}
