/*
 * Any dialog button finishes the AppUtils context, which must be an Activity, then ends the
 * process.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((Activity) AppUtils.getContext()).finish();
		System.exit(0);
	}
}
