package com.solsatra.android.GAND.GloftFAIP;

/**
 * Dismisses the premium overlay's loading message once its page has loaded.
 */
final class ProgressDialogDismissTask implements Runnable {
	final IGPFreemiumActivity overlay;

	ProgressDialogDismissTask(IGPFreemiumActivity overlay) {
		this.overlay = overlay;
	}

	public void run() {
		if (ProgressDialogShowTask.progress != null) {
			ProgressDialogShowTask.progress.dismiss();
			ProgressDialogShowTask.progress = null;
		}
	}
}
