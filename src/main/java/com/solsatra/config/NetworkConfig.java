/*
 * Static, publicly mutable network and tracking settings: timeouts in milliseconds, queue and
 * batch sizes, retry counts and a debug switch.
 */
package com.solsatra.config;

public class NetworkConfig {

	public static int connectTimeout = 5000; //5 sec
	public static int queueSize = 100;
	public static int batchSize = 20;
	public static int pollLimit = 50;
	public static int maxAttempts = 3;
	public static int retryLimit = 99;
	public static int writeTimeout = 5000; //5sec
	public static int readTimeout = 3000; //3sec
	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	public static int sessionTimeout = 2 * 60 * 1000; // 2 minutes
	public static boolean DEBUG = true;
}
