package com.solsatra.android.wrapper;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Time, sleep and the platform check of the launch check thread.
 */
public class NativeUtils {
    public static long tm() {
        return System.currentTimeMillis();
    }

    public static void sp(long millis) {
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
}
