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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
    @Before
    public void clearFlags() {
        GameActivity.licenseApproved = false;
        GameActivity.keepStartActivity = false;
        GameActivity.exitRequested = false;
    }

    @Test
    public void launcherHandsOverToTheLicenceScreen() {
        Start start = Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN)).create().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SolsatraDRM.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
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
