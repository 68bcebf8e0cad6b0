/*
 * Stores the WebView default user-agent string in AppUtils.userAgent, or the fixed GL_EMU_001 if
 * creating the WebView or reading its settings throws.
 */
package com.solsatra.android.wrapper;

import android.webkit.WebSettings;
import android.webkit.WebView;

final class UserAgentFetcher implements Runnable {
	@Override
	public void run() {
		try {
			WebView webView = new WebView(AppUtils.getContext());
			WebSettings webSettings = webView.getSettings();
			AppUtils.userAgent = webSettings.getUserAgentString();
		} catch(Exception e) {
			AppUtils.userAgent = "GL_EMU_001";
		}
	}
}
