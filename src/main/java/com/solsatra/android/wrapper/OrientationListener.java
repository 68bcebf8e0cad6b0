package com.solsatra.android.wrapper;

import android.content.Context;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener{

	OrientationListener(Context context) {
		super(context);
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		
		// Flags a change only on a turn of 90 degrees or more from the last stored angle, the short
		// way round (350 to 10 is 20). Smaller drifts leave lastOrientation as is, so they add up. An
		// unknown angle (lying flat) is no turn.
		if (orientation != ORIENTATION_UNKNOWN && AppUtils.lastOrientation != orientation) {
			int turn = Math.abs(AppUtils.lastOrientation - orientation);
			if (Math.min(turn, 360 - turn) >= 90) {
				AppUtils.setOrientationChanged(true);
				AppUtils.lastOrientation = orientation;
			}
		}
	}
}
