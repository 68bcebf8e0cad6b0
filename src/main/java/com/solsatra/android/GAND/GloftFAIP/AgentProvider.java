package com.solsatra.android.GAND.GloftFAIP;

public class AgentProvider {
    public static String getUserAgent() {
        return PlatformInfo.getUserAgent();
    }

    /**
     * Always returns null, so callers must handle a missing token.
     */
    public static String getOptionalToken() {
        return null;
    }
}
