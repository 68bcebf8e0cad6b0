package com.solsatra.android.wrapper;

import android.webkit.WebSettings;
import android.webkit.WebView;

final class UserAgentFetcher implements Runnable {
	@Override
	public void run() {
		// Creating a WebView can throw. A fixed fallback is stored then, so userAgent is always
		// assigned.
		try {
			WebView webView = new WebView(AppState.getContext());
			WebSettings webSettings = webView.getSettings();
			AppState.userAgent = webSettings.getUserAgentString();
		} catch(Exception e) {
			AppState.userAgent = "GL_EMU_001";
		}
	}
}
