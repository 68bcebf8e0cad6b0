/*
 * Runs the owning detector's monitor loop on whatever thread executes it.
 */
package com.solsatra.android.wrapper;

class DetectorRunnable implements Runnable {
	final TimeTamperDetector owner;

	DetectorRunnable(TimeTamperDetector owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.monitorLoop();
	}
}
