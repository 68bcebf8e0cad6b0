package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void pinnedIdResolvesFromTheResourceApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ic_launcher", context.getResources().getResourceEntryName(R$mipmap.ic_launcher));
        assertEquals("com.solsatra.android.GAND.GloftFAIP", context.getPackageName());
    }

    @Test
    public void xxteaRoundTrip() {
        int[] key = {0x01234567, 0x89abcdef, 0x0badf00d};
        int[] plain = {1, 2, 3, 0x7fffffff, -5};
        int[] data = plain.clone();
        XxteaCipher.encrypt(data, key);
        assertFalse(Arrays.equals(plain, data));
        assertArrayEquals(plain, XxteaCipher.decrypt(data, key));
    }
}
