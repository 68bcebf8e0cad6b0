/*
 * Runs a delayed platform-service check and, when it fails, closes the app's activities and starts
 * the Nt activity in a fresh task. The value looked up under request.keyBytes is parsed as a long
 * and passed to NativeUtils.checkPlatformService. GameActivity.resumeAfterCheck is called only
 * after a failed check.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Intent;
import android.os.Build;

import app.game.GameActivity;
import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.NativeUtils;

class LaunchCheckTask implements Runnable {
    final Pt request;

    LaunchCheckTask(Pt request) {
	this.request = request;
    }

    public void run() {
	// The value passed to NativeUtils.sleep is (current millis mod 800) × 100 plus waitMillis ×
	// 50; e.g. a remainder of 12 and waitMillis 4 give 1200 + 200 = 1400.
	long uuid = (NativeUtils.currentTimeMillis() % 800) * 100;
	NativeUtils.sleep(uuid + request.waitMillis * 50);
	String salt = AppUtils.lookupValue(new String(request.keyBytes));
	long checksum = 0;
	// A missing or non-numeric value yields 0.
	if (salt != null) {
	    try {
		checksum = Long.parseLong(salt);
	    } catch (NumberFormatException e) {
		checksum = 0;
	    }
	}
	if (!NativeUtils.checkPlatformService(checksum)) {
	    try {
		GameActivity.instance.broadcastFinishAll();
		// Below API 15 the finish broadcast is repeated after 500 ms.
		if (Build.VERSION.SDK_INT < 15) {
		    try {
			Thread.sleep(500);
			GameActivity.instance.broadcastFinishAll();
		    } catch (Exception e) {
		    }
		}
		Intent intent = new Intent(AppUtils.getActivity(), Nt.class);
		// CLEAR_TASK together with NEW_TASK removes the task's earlier activities before Nt
		// starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(request.getKeyName(), true);
		AppUtils.getActivity().startActivity(intent);

	    } catch (Exception e) {
	    }
	    try {
		Thread.sleep(500);
	    } catch (Exception e) {
	    }
	    GameActivity.instance.resumeAfterCheck();
	}
    }
}
