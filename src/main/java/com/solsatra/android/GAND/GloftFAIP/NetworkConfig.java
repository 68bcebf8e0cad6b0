/*
 * Mutable static settings shared by the whole program; EventUploader copies requestTimeoutMs once
 * when it loads, so later changes to that field do not reach it.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class NetworkConfig {
    public static int maxEventsPerMessage = 99;
    public static int maxMessageLength = 5000;
    public static int serverConfigValidDays = 20;
    public static int maxRetries = 3;
    public static int readTimeoutMs = 30000;
    public static int retryDelayMs = 3000;
    public static boolean DEBUG = false;
    public static boolean enableUpload = true;
    public static int requestTimeoutMs = 5000;
    public static boolean useCompression = false;
    public static boolean useEncryption = false;
    public static int flushIntervalSec = 60;
}
