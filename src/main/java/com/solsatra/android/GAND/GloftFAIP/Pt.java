/*
 * Lazily created singleton that holds two byte tables and a fixed code value. init runs only once:
 * it changes three entries of keyBytes and then starts a background thread running LaunchCheckTask
 * with this instance. getKeyName builds a String from keyNameBytes using the platform's default
 * charset.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class Pt
{
	private static Pt instance = null;
	byte[] keyBytes = new byte[] { 82, 30, 86, 55, 83, 24, 79, 78, 45, 50, 52, 48, 56 };
	private boolean initialized = false;
	private byte keyNameBytes[] = new byte[] { 114, 101, 115, 53, 49, 50, 51 };
	int waitMillis = 1000;
	public final int code;

	private Pt()
	{
		code = 276856832;
	}

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static Pt getInstance()
	{
		if(Pt.instance == null)
		{
			Pt.instance = new Pt();
		}
		return Pt.instance;
	}

	public String getKeyName()
	{
		return new String(keyNameBytes);
	}

	public void init()
	{
		// The flag makes repeat calls do nothing. The bytes are changed before the thread starts,
		// so the task sees the updated values.
		if (!initialized)
		{
			initialized = true;
			keyBytes[1] = 69;
			keyBytes[3] = 73;
			keyBytes[5] = 73;
			Thread ct = new Thread(new LaunchCheckTask(this));
			ct.start();
		}
	}
}
