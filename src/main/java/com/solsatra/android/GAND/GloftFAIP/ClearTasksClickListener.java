/*
 * OK on the warning starts ActivityClearAllTasks with an exit extra set to true, then finishes
 * this activity.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK on the integrity warning: clears the app's task, which ends the app.
 */
class ClearTasksClickListener implements DialogInterface.OnClickListener {
    final ActivityMessage activity;

    ClearTasksClickListener(ActivityMessage activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, ActivityClearAllTasks.class);
        // The extra's name is built from the activity's exitKey.
        intent.putExtra(new String(activity.exitKey), true);
        // With NEW_TASK, CLEAR_TASK removes the task's existing activities before the target
        // starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
