/*
 * Measures the screen size for the Start host and swaps it to match the configured orientation. It
 * then posts LaunchAdTask to the UI thread, which configures the layout from that size.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.solsatra.android.wrapper.DeviceConfig;

import java.lang.reflect.Method;

class DisplaySizeTask implements Runnable {
    final Start host;

    DisplaySizeTask(Start host) {
        this.host = host;
    }

    @SuppressWarnings("all")
    public void run() {
        Display display = ((WindowManager) Start.currentInstance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The physical size from Display.getRealSize is used only when DeviceConfig asks for it,
        // below API 24, on any model but the one named here, and when no forced width or height is
        // set; otherwise the splash view's size is used.
        if (DeviceConfig.useRealDisplaySize && Build.VERSION.SDK_INT < 24 && !Build.MODEL.equals("SM-N915FY")
                && DeviceConfig.forcedWidth == 0 && DeviceConfig.forcedHeight == 0) {
            Point size = new Point();
            try {
                // getRealSize is called by reflection; any failure falls back to the splash view's
                // size.
                Method getRealSize = Class.forName("android.view.Display").getDeclaredMethod("getRealSize", Point.class);
                if (!getRealSize.isAccessible())
                    getRealSize.setAccessible(true);
                getRealSize.invoke(display, size);
            } catch (Exception e) {
                size.set(host.splashView.getWidth(), host.splashView.getHeight());
            }
            host.screenWidth = size.x;
            host.screenHeight = size.y;
        } else {
            host.screenWidth = host.splashView.getWidth();
            host.screenHeight = host.splashView.getHeight();
        }

        // Swaps the dimensions when they contradict the configured orientation, e.g. 720x1280
        // under sensorLandscape becomes 1280x720.
        if ((DeviceConfig.orientation.compareTo("sensorLandscape") == 0 && host.screenWidth < host.screenHeight)
                || (DeviceConfig.orientation.compareTo("portrait") == 0 && host.screenWidth > host.screenHeight)) {
            int temp = host.screenWidth;
            host.screenWidth = host.screenHeight;
            host.screenHeight = temp;
        }
        // LaunchAdTask reads screenWidth and screenHeight, so it is posted only after both are
        // set.
        Start.currentInstance.runOnUiThread(new LaunchAdTask(this));
    }
}
