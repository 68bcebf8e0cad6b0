/*
 * Lazily creates one shared PaymentState on the first getInstance call and exposes its ready flag,
 * which starts false.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class PaymentState
{
	private static PaymentState instance = null;
	private ProfileData paymentHandler = null;
	private boolean ready = false;
	private int counter = 0;

	public static PaymentState getInstance()
	{
		if (instance == null)
		{
			instance = new PaymentState();
		}

		return instance;
	}

	public boolean isReady()
	{
		return ready;
	}
	
}
