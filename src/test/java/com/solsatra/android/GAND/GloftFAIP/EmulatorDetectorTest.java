/*
 * Checks that a generic SDK build fingerprint makes EmulatorDetector report an emulator and store
 * the reason text for it.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.solsatra.android.wrapper.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {
    @Test
    public void genericBuildIsAnEmulatorWithItsReason() {
        // AppUtils gets a started activity before detection runs.
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        // ShadowBuild changes Build.FINGERPRINT for this test, and Robolectric puts it back
        // between tests.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/user");
        try {
            assertTrue(EmulatorDetector.isRunningOnEmulator());
            assertEquals("You are using emulator Build Prop", EmulatorDetector.detectionReason);
        } finally {
            ReflectionHelpers.setStaticField(EmulatorDetector.class, "instance", null); // it keeps a detection
        }
    }
}
