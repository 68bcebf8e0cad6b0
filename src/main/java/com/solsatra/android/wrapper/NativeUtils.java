package com.solsatra.android.wrapper;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Time, sleep, the platform check of the launch check thread, and the root check.
 */
public class NativeUtils {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The device's clock, as the tracker reads it. */
    public static long getClockMillis() {
        return currentTimeMillis();
    }

    public static void sleep(long millis) {
        SystemClock.sleep(millis);
    }

    /** Whether the CRC-32 of the app's code file is the expected value; false when it can't be read. */
    public static boolean checkPlatformService(long expected) {
        try (InputStream in = new FileInputStream(AppUtils.getContext().getPackageCodePath())) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
            return crc.getValue() == expected;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether an su binary lies in one of the system's command folders. */
    public static boolean CheckRoot() {
        for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su" })
            if (new File(path).exists())
                return true;
        return false;
    }
}
