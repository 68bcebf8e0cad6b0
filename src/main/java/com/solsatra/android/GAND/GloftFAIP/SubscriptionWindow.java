package com.solsatra.android.GAND.GloftFAIP;

/**
 * The feed's promotion: startTime is when it ends and endTime the server's time, both
 * "yyyy-MM-dd HH:mm:ss" or empty; elapsed is the time left in ms.
 */
public class SubscriptionWindow
{
    public String startTime = "";
    public String endTime = "";
    public long elapsed;
}
