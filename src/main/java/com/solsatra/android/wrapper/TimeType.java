/*
 * Names the two clocks sampled; copyValues returns a fresh array copy.
 */
package com.solsatra.android.wrapper;

enum TimeType {
	TIME, SYSTEM_CLOCK;
	public static TimeType[] copyValues() {
		TimeType[] values = values();
		return values.clone();
	}
}
