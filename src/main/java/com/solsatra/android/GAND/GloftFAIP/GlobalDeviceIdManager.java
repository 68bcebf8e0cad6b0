package com.solsatra.android.GAND.GloftFAIP;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's global id (GDID): the id service assigns it, answering {"gdid":"..."}, and the
 * file glot_gdid keeps it for the next runs.
 */
public class GlobalDeviceIdManager {
    private static final String FILE = "glot_gdid";
    private final EventUploader uploader = new EventUploader();
    private String gdid;
    private String serviceUrl;
    private String query;
    private long retryAt;
    private boolean initialized;

    /** Takes the saved id, else asks the id service for one; 0 unless there is no service to ask. */
    public int start(GlotTrackingManager tracker, String appId, String serviceUrl) {
        byte[] saved = FileUtils.readFile(FILE);
        if (saved != null)
            gdid = FileUtils.readString(saved, 0);
        if (gdid == null || gdid.isEmpty()) {
            if (serviceUrl == null || serviceUrl.isEmpty())
                return -1;
            this.serviceUrl = serviceUrl;
            query = "/assign_global_id/?app_id=" + URLEncoder.encode(appId, Charset.forName("UTF-8"))
                    + "&hdidfv=" + URLEncoder.encode(tracker.getVendorId(), Charset.forName("UTF-8"));
            uploader.connect(serviceUrl, query);
        }
        initialized = true;
        return 0;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getGdid() {
        return gdid;
    }

    /** Takes the service's answer once it is in; a failed request is made again, then every 30 s. */
    public void update(long sessionSeconds) {
        if (gdid != null || uploader.isRunning())
            return;
        if (uploader.responseBytes != null) {
            try {
                gdid = new JSONObject(uploader.redirectUrl).getString("gdid");
                FileUtils.writeFile(FILE, gdid.getBytes(Charset.forName("UTF-8")));
            } catch (JSONException e) {
                FileUtils.logError("GDID: cannot read the answer " + uploader.redirectUrl);
            }
            uploader.reset();
        } else if (sessionSeconds >= retryAt) {
            retryAt = sessionSeconds + 30;
            uploader.connect(serviceUrl, query);
        }
    }
}
