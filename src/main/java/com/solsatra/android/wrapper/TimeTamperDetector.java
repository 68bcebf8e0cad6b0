package com.solsatra.android.wrapper;

import android.os.SystemClock;

import com.solsatra.config.SessionManager;

/**
 * A background thread compares elapsed wall-clock time with elapsed boot time over fixed sleeps
 * and reports after repeated mismatches.
 */
public class TimeTamperDetector {

	/**
	 * Variables for detection mechanism.
	 */
	private long toleranceMillis;      // tolerance threshold of time mismatch in milliseconds.
	private double maxDifference;      // allowed difference in mismatch time.

	private long mismatchCount;	       // total number of mismatches.
	private long maxMismatches;        // number of mismatches after which tampering is reported.

	private long startTimeMillis;      // recorded only once at the beginning of detection.
	private long startElapsedRealtime; // recorded only once at the beginning of detection.

	private volatile int resetCount;   // number of times resets have been perfomed.

	private volatile boolean running;  // detection thread is enabled.
	private volatile boolean stopped;  // stop full detection process.

	private int errorCode;             // error code to send when tampering is detected.

	private int sleepMinutes;          // sleep time in minutes when tampering is detected.
	
	private Thread thread;             // detection thread instance.

	public TimeTamperDetector(int sleepMinutes) {
		this.errorCode = 247502;
		this.sleepMinutes = sleepMinutes;

		this.toleranceMillis = 0;
		this.maxDifference = 0;

		this.mismatchCount = 0;
		this.maxMismatches = 0;

		this.startElapsedRealtime = 0;

		this.resetCount = 0;

		this.running = false;
		this.stopped = false;
	}

	/**
	 * Both readings are relative to the start times recorded in start().
	 */
	private long measure(TimeType timeType) {
		long result = 0;
		switch (timeType) {
			case TIME:
				result = System.currentTimeMillis() - startTimeMillis;
				break;
			case SYSTEM_CLOCK:
				result = SystemClock.elapsedRealtime() - startElapsedRealtime;
			break;
		}
		return result;
	}

	private boolean isMismatch(long oldTime, long newTime, TimeType timeType) {
		boolean result = false;
		// The expected elapsed time is the sleep length. Example with start() values: 1150 ms
		// measured gives 150, above the 100 ms limit, so it is a mismatch.
		long difference = Math.abs((newTime - oldTime) - toleranceMillis);
		if (difference > maxDifference) result = true;
		if (result) {
			String errorMessage = "Time difference: " + difference + " for time type: " + timeType;
			String warningMessage = "Time mismatch detected inside time type: " + timeType + " Details below.";
			String oldTimeMessage = "Previous measured time: " + oldTime;
			String newTimeMessage = "Current measured time: " + newTime;
		};
		return result;
	}

	private boolean probe(TimeType timeType) {
		boolean result = false;
		// disable() raises resetCount, so a probe whose sleep spans a disable is discarded and the
		// counter is cleared.
		int localResetCount = resetCount;
		long oldTime = measure(timeType);
		SystemClock.sleep(toleranceMillis);
		long newTime = measure(timeType);
		if (localResetCount != resetCount) {
			// A reset has been performed during probe. Nothing to be checked
			mismatchCount = 0;
		} else if (isMismatch(oldTime, newTime, timeType)) {
			// There was a mismatch detected
			result = true;
		}
		return result;
	}

	void monitorLoop() {
		while (!isStopped()) {
			if (!isRunning()) {
				SystemClock.sleep(500);
			} else {
				// The TIME probe runs only if the SYSTEM_CLOCK probe passed. Each probe sleeps
				// toleranceMillis, so a clean pass takes about two intervals.
				if (!isStopped()
						&& isRunning()
						&& probe(TimeType.SYSTEM_CLOCK)
						|| (!isStopped() && isRunning() && probe(TimeType.TIME))) {
					// increment mismatch counter
					mismatchCount++;

					String errorMessage = "Detected " + mismatchCount + " time mismatches.";

					// Needs maxMismatches mismatching passes in a row; any clean pass resets the
					// count.
					if (mismatchCount >= maxMismatches) {
						// time tampering detected!
						reportTampering();
						// sleep for a while and then re-activate the detection mechanism.
						int tempSleep = 15;
						if (sleepMinutes > 0)
							tempSleep = sleepMinutes;
						String warnMessage = "Sleeping detection thread for ";
						warnMessage += tempSleep;
						warnMessage += " minutes before re-activating.";
						// Sleeps 15 minutes unless sleepMinutes is positive. The wait runs in 1 s
						// steps, so stop() or disable() ends it within a second.
						long remainingMillis = 60 * 1000 * tempSleep;
						while (!isStopped() && isRunning() && remainingMillis != 0) {
							SystemClock.sleep(1000);
							remainingMillis -= 1000;
						}
						// reset error count
						mismatchCount = 0;
						// go to monitoring loop
					}
				} else {
					mismatchCount = 0;
				}
			}
		}
	}

	private void reportTampering() {
		// Sent under errorCode through SessionManager; nothing is sent when it has no instance.
		Object[] dataObject = new Object[1];
		dataObject[0] = new String("time tampering");
		if (SessionManager.getInstance() != null)
			SessionManager.getInstance().dispatchObjects(errorCode, dataObject);
	}

	/**
	 * Sets tolerance to 1000 ms and the allowed deviation to 100 ms, then starts the only monitor
	 * thread.
	 */
	public void start() {
		toleranceMillis = 1000;
		maxDifference = toleranceMillis * 0.1f;
		maxMismatches = 3;
		resetCount = 0;
		startTimeMillis = System.currentTimeMillis();
		startElapsedRealtime = SystemClock.elapsedRealtime();
		running = true;
		final DetectorRunnable detectorRunnable = new DetectorRunnable(this);
		thread = new Thread(detectorRunnable);
		if (thread != null)
			thread.start();
	}

	public void enable() {
		running = true;
	}

	/**
	 * Bumps resetCount so that a probe in progress is ignored.
	 */
	public void disable() {
		resetCount++;
		running = false;
	}

	/**
	 * Blocks until the monitor loop exits, roughly one probe sleep; an interrupt is swallowed.
	 */
	public void stop() {
		stopped = true;
		running = false;
		try {
			thread.join();
		} catch (InterruptedException ie) {
		};
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isRunning() {
		return running;
	}
}
