package com.solsatra.android.GAND.GloftFAIP;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The premium page's web client: the loading message shows while a page loads, and the links that
 * leave the page go to the overlay's openers: market:// to the store, amzn:// to Amazon,
 * tstore://PRODUCT to the T store, close: closes the overlay, and a link to another site opens in
 * the browser. Links within the page's site load in the overlay.
 */
final class GameWebViewClient extends WebViewClient {
	final IGPFreemiumActivity overlay;

	GameWebViewClient(IGPFreemiumActivity overlay) {
		this.overlay = overlay;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		overlay.showLoadingMessage();
	}

	public void onPageFinished(WebView view, String url) {
		overlay.hideLoadingMessage();
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("market://")) {
			overlay.openMarketUrl(url);
		} else if (url.startsWith("amzn://")) {
			overlay.openAmazonUrl(url);
		} else if (url.startsWith("tstore://")) {
			overlay.openSktCollab(url.substring("tstore://".length()));
		} else if (url.startsWith("close:")) {
			overlay.closeOverlay();
		} else if (!String.valueOf(Uri.parse(url).getHost()).equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
			overlay.openUrl(url);
		} else {
			return false;
		}
		return true;
	}
}
