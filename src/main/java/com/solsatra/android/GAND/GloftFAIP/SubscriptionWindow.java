package com.solsatra.android.GAND.GloftFAIP;

/**
 * The feed's promotion: promoEndTime is when it ends and serverTime the server's time, both
 * "yyyy-MM-dd HH:mm:ss" or empty; timeLeft is the time left in ms.
 */
public class SubscriptionWindow
{
    public String promoEndTime = "";
    public String serverTime = "";
    public long timeLeft;
}
