package com.solsatra.android.wrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the promotion's loading address (IgpConfig.hdLoadingUrl) and reads its answer; failures
 * are dropped. The setting promo.url points its host elsewhere.
 */
class BackgroundTask implements Runnable {

	@Override
	public void run() {
		try {
			String url = IgpConfig.buildUrl(IgpConfig.hdLoadingUrl)
					.replace("https://promo.example", System.getProperty("promo.url", "https://promo.example"));
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(IgpConfig.timeoutMillis);
			connection.setReadTimeout(IgpConfig.timeoutMillis);
			InputStream in = connection.getInputStream();
			while (in.read() != -1) {
			}
			in.close();
			connection.disconnect();
		} catch (Exception e) {
		}
	}
}
