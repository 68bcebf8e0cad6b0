/*
 * Calls GLLib.pollUpdate about once a second until GLLib.pollingEnabled is cleared, checked after
 * each sleep.
 */
package com.solsatra.android.GAND.GloftFAIP;

class GLLibPollTask implements Runnable {

    @Override
    public void run() {
	while (GLLib.pollingEnabled) {
	    GLLib.pollUpdate();
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
	    }
	}
    }

}
