package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.game.GameActivity;
import com.solsatra.android.wrapper.DeviceConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
    /**
     * The relaunch starts the platform check once a process; PlatformCheckTest runs it with a game. Here its
     * sleep would take no time (Robolectric's clock) and its thread would end whatever game an earlier test left.
     */
    @Before
    public void clearFlags() {
        GameActivity.licenseApproved = false;
        GameActivity.keepStartActivity = false;
        GameActivity.exitRequested = false;
        ReflectionHelpers.setField(Pt.getInstance(), "initialized", true);
    }

    @Test
    public void relaunchFromOutOfMemoryMeasuresTheScreenAndOpensTheGame() throws Exception {
        Intent intent = new Intent().putExtra("StartFromOutMem", "Yes");
        Start start = Robolectric.buildActivity(Start.class, intent).setup().get();
        assertEquals("31100", GameActivity.VERSION);
        assertEquals("sensorLandscape", DeviceConfig.orientation);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.solsatra.android.GAND.GloftFAIP.GloftFAIP", next.getComponent().getClassName());
        assertEquals(800, start.screenWidth);
        assertEquals(480, start.screenHeight);
        assertTrue(start.isFinishing());
    }

    @Test
    public void exitChainEndsStartWithRequestCode274() {
        GameActivity.keepStartActivity = true;
        Start start = Robolectric.buildActivity(Start.class, new Intent().putExtra("StartFromOutMem", "Yes")).setup().get();
        GameActivity.exitRequested = true;
        start.onActivityResult(274, 0, null);
        assertEquals(274, shadowOf(start).getResultCode());
        assertTrue(start.isFinishing());
    }
}
