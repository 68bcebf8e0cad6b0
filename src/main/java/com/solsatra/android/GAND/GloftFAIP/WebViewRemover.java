package com.solsatra.android.GAND.GloftFAIP;

import android.view.ViewGroup;

/**
 * Takes the premium overlay's WebView out of its layout and destroys it.
 */
final class WebViewRemover implements Runnable {
	final IGPFreemiumActivity overlay;

	WebViewRemover(IGPFreemiumActivity overlay) {
		this.overlay = overlay;
	}

	public void run() {
		if (overlay.webView != null) {
			if (overlay.webView.getParent() != null) {
				((ViewGroup) overlay.webView.getParent()).removeView(overlay.webView);
			}
			overlay.webView.destroy();
			overlay.webView = null;
		}
	}
}
