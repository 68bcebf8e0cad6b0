/*
 * Fetches a per-app, per-data-center JSON config over HTTP and caches the "etsv2" and "gdid"
 * service URLs from it. When no ETS URL is cached, getEtsUrl starts the request and sets state to
 * 1. The caller then polls updateAndCheck, which parses the response once the EventUploader has
 * stopped running. A 302 reply stores a static redirect URL shared by all instances and resets
 * state to 0, so the next getEtsUrl call requests that URL instead. Both getters return "0" until
 * a URL is known.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.os.Build;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy class used for obtaining dataCenter-specific URLs for specific purposes.
 */
public class DataCenterConfig {
	private String gdidServiceUrl;

	private String etsUrl;

	private String appId;
	private String dataCenter;
	/**
	 * 0 means idle; 1 means a request is outstanding and updateAndCheck should try to parse its
	 * result.
	 */
	private int state;
	EventUploader httpClient = null;

	private static String redirectUrl;
	private static boolean usingRedirect = false;
    private static boolean serviceAvailable = true;

    public DataCenterConfig(String appId, String dataCenter) {
        this.state = 0;
		this.appId = appId;
		this.dataCenter = dataCenter;
	}


	public static boolean isServiceAvailable() {
		return serviceAvailable;
	}

    public String getGdidServiceUrl() {
        return this.gdidServiceUrl != null ? this.gdidServiceUrl : "0";
    }

	public void requestConfig() {
		// Redirected requests go to the stored URL with an empty endpoint.
		if (usingRedirect && redirectUrl != null && redirectUrl != "") {
			requestUrl(redirectUrl, "");
		} else {
            // The base can be overridden with the tracking.config.url system property; for appId
            // "abc" and dataCenter "eu" the endpoint is "abc/datacenters/eu/urls".
            requestUrl(System.getProperty("tracking.config.url", "https://service.example/config/"), appId + "/" + "datacenters" + "/" + dataCenter + "/" + "urls");
        }
	}

	public void parseConfigResponse() {
		// Does nothing while the request is still in flight, so it can be called on every poll.
		if (!httpClient.isRunning()) {
			if (httpClient.redirectUrl != null) {
				if (httpClient.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					redirectUrl = httpClient.redirectUrl;
					usingRedirect = true;
					FileUtils.logInfo("REDIRECT TO URL: " + redirectUrl);
					state = 0;
				} else {
					try {
						// The response body is read from httpClient.redirectUrl.
						JSONObject responseJson = new JSONObject(httpClient.redirectUrl);
						etsUrl = responseJson.getString("etsv2");
						// Below API 16 the ETS URL is downgraded from https to http.
						if (android.os.Build.VERSION.SDK_INT < 16 && etsUrl.startsWith("https")) {
							etsUrl = etsUrl.replaceFirst("https","http");
						}
						gdidServiceUrl = responseJson.getString("gdid");
						if (etsUrl != null || gdidServiceUrl != null) {
							state = 0;
						}
					} catch (JSONException e) {
                        // On a parse error state stays 1, so each later updateAndCheck parses the
                        // same response again.
                        FileUtils.logError(e.toString());
					}
				}
			} else if (httpClient.redirectUrl == null) {
                FileUtils.logError("RESPONSE NULL (https://service.example/config/"+appId+") - " + httpClient.responseCode);
			}
            // A 403 marks the service unavailable for every instance; any other code marks it
            // available again.
            serviceAvailable = httpClient.responseCode == 403 ? false : true;
		}
	}

	public boolean updateAndCheck() {

		switch (state) {
			case 1:
				parseConfigResponse();
				break;
		}

		// True only once an ETS URL has been parsed.
		return etsUrl != null;

	}

	public boolean hasDataCenter() {
		return this.dataCenter != null && !this.dataCenter.isEmpty();
	}

    public String getEtsUrl() {
		String etsUrl = "0";
		if (this.dataCenter != null && !this.dataCenter.isEmpty()) {
			if (this.etsUrl != null) {
				etsUrl = this.etsUrl;
			} else {
				// The state is set before the request so that the next updateAndCheck picks up its
				// result.
				this.state = 1;
				requestConfig();
			}
		} else {
            FileUtils.logError("Invalid dataCenter.");
		}
		return etsUrl;
	}

	protected void requestUrl(String baseUrl, String endpoint) {
		// One EventUploader is reused for all requests of this instance.
		if (this.httpClient == null) {
			this.httpClient = new EventUploader();
		}

		this.httpClient.connect(baseUrl, endpoint);
	}
}
