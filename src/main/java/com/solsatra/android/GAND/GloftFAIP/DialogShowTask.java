package com.solsatra.android.GAND.GloftFAIP;

import com.solsatra.android.wrapper.AppUtils;

/**
 * Creates the premium overlay on the running activity and shows it.
 */
final class DialogShowTask implements Runnable {
	public void run() {
		IGPFreemiumActivity dialog = new IGPFreemiumActivity(AppUtils.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		IGPFreemiumActivity.shownDialog = dialog;
		dialog.show();
	}
}
