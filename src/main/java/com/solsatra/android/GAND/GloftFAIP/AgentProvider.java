/*
 * Returns the user agent string from AppUtils; getOptionalToken always returns null.
 */
package com.solsatra.android.GAND.GloftFAIP;

import com.solsatra.android.wrapper.AppUtils;

public class AgentProvider {
    public static String getUserAgent() {
        return AppUtils.getUserAgent();
    }

    public static String getOptionalToken() {
        return null;
    }
}
