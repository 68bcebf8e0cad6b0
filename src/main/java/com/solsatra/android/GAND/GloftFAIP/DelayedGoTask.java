/*
 * Runs UmpPayment.checkBilling once, on a Timer thread, after the given delay in milliseconds.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.util.Timer;
import java.util.TimerTask;

class DelayedGoTask extends TimerTask {
	private static Timer timer;

	@Override
	public void run() {
		UmpPayment.checkBilling();		
	}

	public static void scheduleDelayed(long delay) {
		timer = new Timer();
		timer.schedule(new DelayedGoTask(), delay);
	}
}
