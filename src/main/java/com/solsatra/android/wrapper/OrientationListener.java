package com.solsatra.android.wrapper;

import android.content.Context;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener{

	OrientationListener(Context context) {
		super(context);
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		
		// Flags a change only on a jump of 90 degrees or more from the last stored angle. Smaller
		// drifts leave lastOrientation as is, so they add up. A move from 350 to 10 counts as 340.
		if (AppUtils.lastOrientation != orientation) {
			if (Math.abs(AppUtils.lastOrientation - orientation) >= 90) {
				AppUtils.setOrientationChanged(true);
				AppUtils.lastOrientation = orientation;
			}
		}
	}
}
