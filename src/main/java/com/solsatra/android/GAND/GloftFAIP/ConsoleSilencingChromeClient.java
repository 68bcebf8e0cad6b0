package com.solsatra.android.GAND.GloftFAIP;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Keeps the premium page's console messages out of the log.
 */
final class ConsoleSilencingChromeClient extends WebChromeClient {
	final IGPFreemiumActivity overlay;

	ConsoleSilencingChromeClient(IGPFreemiumActivity overlay) {
		this.overlay = overlay;
	}

	public boolean onConsoleMessage(ConsoleMessage message) {
		return true;
	}
}
