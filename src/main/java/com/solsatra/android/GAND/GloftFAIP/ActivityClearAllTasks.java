/*
 * Activity that finishes at once when launched with a true "EXIT" boolean extra, and finishes
 * whenever it is paused, so it never comes back to the foreground.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.os.Bundle;

public class ActivityClearAllTasks extends Activity {
    /**
     * Turned into the extra name "EXIT" with the platform default charset.
     */
    private byte exitKey[] = {'E', 'X', 'I', 'T'};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, so the activity stays until it is paused.
        boolean isExiting = getIntent().getBooleanExtra(new String(exitKey), false);
        if (isExiting) {
            finish();
            onDestroy();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        finish();
        onDestroy();
    }

    public void onResume() {
        super.onResume();

    }

}
