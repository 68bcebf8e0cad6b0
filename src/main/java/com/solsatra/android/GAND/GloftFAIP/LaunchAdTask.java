/*
 * Runs on the UI thread after DisplaySizeTask. It configures the static DeviceLayout for an
 * 800x480 base and the measured screen size, then finishes the Start activity unless
 * GameActivity.keepStartActivity is set.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.game.GameActivity;
import com.solsatra.android.wrapper.DeviceLayout;

class LaunchAdTask implements Runnable {
    final DisplaySizeTask parent;

    LaunchAdTask(DisplaySizeTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Equivalent to !keepStartActivity || !host.isFinishing(): when the Start activity is
        // kept, nothing is done once it is finishing.
        if (!GameActivity.keepStartActivity
                || (GameActivity.keepStartActivity && !parent.host.isFinishing())) {
            DeviceLayout.baseWidth = 800;
            DeviceLayout.baseHeight = 480;
            DeviceLayout.gameCode = "GloftFAIP";
            DeviceLayout.configured = true;
            // "".split(",") gives a one-element array holding an empty string, not an empty array.
            new DeviceLayout(Start.currentInstance, 0.01f, "".split(","), "".split(","),
                    "com.solsatra.android.GAND.GloftFAIP");
            DeviceLayout.applyDisplaySize(parent.host.getPackageManager(), parent.host.screenWidth, parent.host.screenHeight);
            if (!GameActivity.keepStartActivity) {
                parent.host.finish();
            }
        }
    }
}
