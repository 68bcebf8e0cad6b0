package com.solsatra.android.GAND.GloftFAIP;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the tracker's events to its event server, one package at a time, on its own thread, through
 * EventUploader.connectPost. A package is held, and kept in the file glot_package, until the server
 * takes it. The server's answer: 200 or 304 takes the package, its body is the remote config and its
 * X-ETS-delay the seconds until the next send; 403 blocks the tracker; 503 pauses sending until the
 * game resumes; other failures are retried as the RetryPolicy allows, then at the next flush.
 */
public class EventSender implements Runnable {
    /** The most events in one package: the tracker's max events per message, until the remote config sets it. */
    static int networkPackagesLimit = NetworkConfig.maxEventsPerMessage;
    private static final String FILE = "glot_package";
    /** Set while the server has paused sending; the tracker clears it on resume. */
    boolean sendingBlocked;
    private final GlotTrackingManager tracker;
    private final RetryPolicy retryPolicy;
    private final EventUploader uploader;
    private JSONObject pending;
    private Thread thread;
    private volatile boolean stopped;

    public EventSender(GlotTrackingManager tracker) {
        this.tracker = tracker;
        retryPolicy = new RetryPolicy(tracker);
        uploader = new EventUploader(retryPolicy);
    }

    /** Sends the held package, else the next events of the queue, unless a send runs or sending is paused. */
    public synchronized void flush() {
        if (thread != null || sendingBlocked || stopped)
            return;
        if (pending == null) {
            List<JsonItem> events = tracker.eventQueue.take(networkPackagesLimit);
            if (events.isEmpty())
                return;
            try {
                pending = buildPackage(events);
            } catch (JSONException e) {
                FileUtils.logException(e);
                return;
            }
            save();
        }
        thread = new Thread(this);
        thread.start();
    }

    private JSONObject buildPackage(List<JsonItem> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (JsonItem item : events) {
            tracker.validateEvent(item.json);
            array.put(item.json);
        }
        JSONObject pack = new JSONObject();
        pack.put("uuid", UUID.randomUUID().toString());
        pack.put("ggi", GlotTrackingManager.getGgi());
        pack.put("ver", GlotTrackingManager.getGameVersion());
        pack.put("sdk", tracker.getSdkVersion());
        pack.put("gdid", tracker.getGdid());
        pack.put("hdidfv", tracker.getVendorId());
        pack.put("anon_id", tracker.getAnonId());
        pack.put("install_time", tracker.getInstallTime());
        pack.put("store", tracker.getStoreCode());
        pack.put("events", array);
        return pack;
    }

    @Override
    public void run() {
        retryPolicy.reset(pending.optString("uuid"));
        while (!stopped) {
            uploader.responseCode = 0;
            uploader.connectPost(GlotTrackingManager.getEtsUrl(), pending.toString());
            while (uploader.isRunning() && !stopped) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            int code = uploader.responseCode;
            if (!uploader.failed && (code == 200 || code == 304)) {
                delivered(uploader.redirectUrl, uploader.serverDelay);
                break;
            } else if (code == 403) {
                FileUtils.logError("[Sender]: the server blocked tracking");
                tracker.blockedFromServer = true;
                tracker.blockedFlag = true;
                delivered(null, 0);
                break;
            } else if (code == 503) {
                FileUtils.log("[Sender]: the server paused sending");
                sendingBlocked = true;
                break;
            } else if (!retryPolicy.retry()) {
                break;
            }
            try {
                Thread.sleep(NetworkConfig.retryDelayMs);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            thread = null;
        }
    }

    private synchronized void delivered(String config, int delaySeconds) {
        pending = null;
        save();
        if (delaySeconds > 0)
            tracker.nextSendTimer = delaySeconds * 1000;
        if (config != null && config.startsWith("{"))
            HestiaConfigManager.resyncJsonConfig(config);
    }

    private void save() {
        String text = pending == null ? "" : pending.toString();
        if (!FileUtils.writeFile(FILE, text.getBytes(Charset.forName("UTF-8"))))
            FileUtils.logError("[Sender]: cannot save '" + FILE + "' file!");
    }

    /** Takes back the package that the last run could not deliver. */
    public synchronized void getConfigFromFile() {
        byte[] data = FileUtils.readFile(FILE);
        if (data != null && data.length > 0) {
            try {
                pending = new JSONObject(FileUtils.bytesToString(data, 0));
            } catch (JSONException e) {
                FileUtils.logError("[Sender]: broken '" + FILE + "' file: " + e.getMessage());
            }
        }
    }

    /** Stops sending; a package not yet delivered stays in its file. */
    public void shutdown() {
        stopped = true;
        uploader.closeConnection();
    }
}
