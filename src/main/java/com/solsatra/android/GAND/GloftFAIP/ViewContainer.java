package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.solsatra.android.wrapper.AppUtils;

/**
 * The premium page's JavaScript bridge, named "Android": the page closes the overlay through it.
 */
final class ViewContainer implements Runnable {
	final IGPFreemiumActivity overlay;
	final Context context;
	final RelativeLayout layout;

	ViewContainer(IGPFreemiumActivity overlay, Context context, RelativeLayout layout) {
		this.overlay = overlay;
		this.context = context;
		this.layout = layout;
	}

	/** Called from the page's script, on another thread: the overlay closes on the UI thread. */
	@JavascriptInterface
	public void close() {
		AppUtils.getActivity().runOnUiThread(this);
	}

	public void run() {
		overlay.closeOverlay();
	}
}
