/*
 * enableImmersiveMode applies the hiding flags once, then registers a UiVisibilityListener on the
 * decor view, so later visibility changes of the bars reach that listener.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.view.View;

/**
 * Hides the system bars, and hides them again after they come back.
 */
public class ImmersiveModeHelper {
    public static void enableImmersiveMode(Activity activity) {
        hideSystemUi(activity);
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(activity));
    }

    public static void hideSystemUi(Activity activity) {
        // The LAYOUT flags keep the content laid out as if the bars were absent, so it does not
        // jump when they show; IMMERSIVE_STICKY makes bars swiped in only transient.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
