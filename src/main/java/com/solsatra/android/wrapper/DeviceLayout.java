package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.canvas.GameCanvas;
import app.game.GameActivity;

/**
 * Fits the game's design size to the screen and opens the game activity.
 */
public class DeviceLayout {
    /** Scales of the two axes closer than this stay apart (DisplayScaler). */
    public static float scaleEpsilon;
    public static int baseWidth, baseHeight;
    public static String gameCode;
    public static boolean configured;
    static Activity host;
    static String packageName;

    public DeviceLayout(Activity host, float scaleEpsilon, String[] j9Devices, String[] jmeDevices, String packageName) {
        DeviceLayout.host = host;
        DeviceLayout.scaleEpsilon = scaleEpsilon;
        DeviceLayout.packageName = packageName;
    }

    /** Scales the baseWidth x baseHeight design onto a width x height screen, centred, then opens the game. */
    public static void applyDisplaySize(PackageManager pm, int width, int height) {
        DisplayScaler scaler = new DisplayScaler(gameCode, baseWidth, baseHeight);
        scaler.setTo(width, height, configured);
        GameCanvas.setScale(scaler.scaleX, scaler.scaleY);
        GameCanvas.setBackBufferSize(scaler.translateX, scaler.translateY, baseWidth, baseHeight);
        Intent intent = new Intent();
        intent.setClassName(host.getPackageName(), packageName + "." + gameCode);
        if (GameActivity.keepStartActivity) {
            host.startActivityForResult(intent, 274);
        } else {
            host.startActivity(intent);
        }
    }
}
