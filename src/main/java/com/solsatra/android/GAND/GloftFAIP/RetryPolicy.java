package com.solsatra.android.GAND.GloftFAIP;

/**
 * Counts the failed attempts to deliver one package, allows NetworkConfig.maxRetries more, and
 * reports the uploader's errors to the tracker as error events about that package.
 */
public class RetryPolicy {
    private final GlotTrackingManager tracker;
    private int retryCount;
    private String packageUuid = "N/A";

    public RetryPolicy(GlotTrackingManager tracker) {
        this.tracker = tracker;
    }

    /** Starts counting for the package with this uuid. */
    public void reset(String packageUuid) {
        this.packageUuid = packageUuid;
        retryCount = 0;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Counts a failed attempt; true while another one is allowed. */
    public boolean retry() {
        return ++retryCount <= NetworkConfig.maxRetries;
    }

    public void reportError(int code, String reason) {
        tracker.sendErrorEvent(code, reason, packageUuid);
    }
}
