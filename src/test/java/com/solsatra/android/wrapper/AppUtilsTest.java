/*
 * Checks that AppUtils.init starts background lookups of device values. The test waits up to about
 * 30 s for the ad id to stop being null, then expects opt-out status 2, an empty ad id and a user
 * agent that is set.
 */
package com.solsatra.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void initStartsTheDeviceValueFeeders() throws Exception {
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Up to 3000 waits of 10 ms; the loop ends early once the ad id is set.
        for (int i = 0; i < 3000 && AppUtils.getGoogleAdId() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("no Play services here", 2, AppUtils.getGoogleOptOutStatus());
        assertEquals("", AppUtils.getGoogleAdId());
        assertNotNull(AppUtils.userAgent);
    }
}
