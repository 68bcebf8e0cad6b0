/*
 * On dialog cancel, finishes the AppUtils context, which must be an Activity, then ends the
 * process.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnCancelListener  implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
		((Activity) AppUtils.getContext()).finish();
		System.exit(0);

	}

}
