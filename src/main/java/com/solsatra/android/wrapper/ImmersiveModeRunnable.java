package com.solsatra.android.wrapper;

import android.app.Activity;

/**
 * Hides the system bars of its activity on the UI thread.
 */
class ImmersiveModeRunnable implements Runnable {
    final Activity activity;

    ImmersiveModeRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ResultRunner(this));
    }
}
