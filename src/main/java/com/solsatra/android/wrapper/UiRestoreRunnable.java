/*
 * Runnable posted by UiVisibilityListener that reapplies the hidden system UI state to the
 * listener's activity.
 */
package com.solsatra.android.wrapper;

import android.os.Build;
import android.view.View;

class UiRestoreRunnable implements Runnable
{
    final UiVisibilityListener listener;

    UiRestoreRunnable( UiVisibilityListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // Below API 19, the second call replaces the first flag, leaving the bars in low-profile
        // mode.
        if (Build.VERSION.SDK_INT < 19)
        {
            listener.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            listener.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
            ImmersiveModeHelper.hideSystemUi(listener.activity);
    }
}
