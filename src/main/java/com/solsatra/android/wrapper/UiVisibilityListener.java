/*
 * Watches the activity's system UI visibility and schedules UiRestoreRunnable whenever the bars
 * reappear.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

final class UiVisibilityListener
        implements View.OnSystemUiVisibilityChangeListener
{
    final Activity activity;

    UiVisibilityListener(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The Handler binds to the calling thread's looper. Each change to 0 posts another 3000 ms
     * task, and earlier tasks are not cancelled.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        // system bars became visible: hide them again after a delay
        if(visibility == 0)
            (new Handler()).postDelayed(new UiRestoreRunnable(this), 3000L);

    }

}
