/*
 * Shows a modal alert whose text and screen orientation come from the launching intent's extras,
 * and ends itself when paused. onCreate reads the extras into static fields, applies the
 * orientation, then builds the dialog in showDialog. onPause dismisses the dialog, clears the
 * static reference and finishes, so each launch shows the message only once.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ActivityMessage extends Activity {
    /**
     * Static, so the last message and orientation outlive the instance; the dialog only while the screen shows.
     */
    public static String warningMessage = null;
    public static AlertDialog dialog = null;
    public static String orientation = null;
    byte exitKey[] = {'E', 'X', 'I', 'T'};
    public Activity activity = null;

    /**
     * Called when the activity is first created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the dialog builder's context in showDialog.
        activity = this;
        // The launching intent must carry extras, because the bundle is used directly.
        Bundle extras = getIntent().getExtras();
        warningMessage = extras.getString("warning_message");
        orientation = extras.getString("orientation");
        if (orientation != null) {
            // Only the exact string "portrait" locks portrait; any other value, such as
            // "landscape", picks sensor landscape, and null leaves the orientation unchanged.
            if (orientation.compareTo("portrait") == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        showDialog();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Relies on showDialog having created the dialog.
        dialog.dismiss();
        dialog = null;
        finish();
    }

    public void onResume() {
        super.onResume();
    }

    public void showDialog() {
        try {
            dialog = new AlertDialog.Builder(activity).create();
            // The OK button and the key handling below get this activity through listener classes.
            dialog.setButton("OK", new ClearTasksClickListener(this));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new KeyBlockListener(this));
            dialog.setMessage(warningMessage);
            // This later call overrides the false set above, so the dialog ends up cancelable
            // while touches outside still do nothing.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
