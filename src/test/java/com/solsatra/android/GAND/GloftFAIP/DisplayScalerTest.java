/*
 * Checks how DisplayScaler fits a 480 x 320 game area into a target size, reading its scales and
 * offsets after each call.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;

import com.solsatra.android.wrapper.DisplayScaler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayScalerTest {
    /**
     * Packs the scaler's four public results in the order the expected arrays use.
     */
    static float[] fit(DisplayScaler scaler) {
        return new float[] {scaler.scaleX, scaler.scaleY, scaler.translateX, scaler.translateY};
    }

    @Test
    public void areaKeepsItsAspectCentredAndTurnsWithTheTarget() {
        DisplayScaler scaler = new DisplayScaler("game", 480, 320);
        scaler.setTo(800, 600, true);
        // With the aspect kept, the smaller ratio (800/480 against 600/320) scales both axes: 320
        // x 1.667 is 533, so (600 - 533) / 2 leaves 33 above.
        assertArrayEquals(new float[] {800 / 480f, 800 / 480f, 0, 33}, fit(scaler), 0.001f);
        scaler.setTo(600, 800, true);
        assertArrayEquals("a portrait target is taken turned", new float[] {800 / 480f, 800 / 480f, 0, 33}, fit(scaler), 0.001f);
        scaler.setToNoQuality(800, 600, true);
        assertArrayEquals("each axis its own scale", new float[] {800 / 480f, 600 / 320f, 0, 0}, fit(scaler), 0.001f);
        scaler.setTo(800, 600, false);
        // With false the area is not scaled, only centred: (800 - 480) / 2 = 160 and (600 - 320) /
        // 2 = 140.
        assertArrayEquals(new float[] {1, 1, 160, 140}, fit(scaler), 0.001f);
    }
}
