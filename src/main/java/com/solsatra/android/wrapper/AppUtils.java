package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;

/**
 * The app's shared state: the context that the activities hand over at their start.
 */
public class AppUtils {
    private static Context context;

    public static void init(Activity activity) {
        context = activity;
    }

    public static Context getContext() {
        return context;
    }
}
