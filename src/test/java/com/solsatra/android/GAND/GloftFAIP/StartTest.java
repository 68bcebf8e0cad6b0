package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import app.game.GameActivity;
import com.solsatra.android.wrapper.DeviceConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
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
        GameActivity.exitRequested = false;
        ReflectionHelpers.setField(Pt.getInstance(), "initialized", true);
    }

    @Test
    public void relaunchFromOutOfMemoryMeasuresTheScreenAndOpensTheGameForRequest274() throws Exception {
        Start start = relaunch();
        assertEquals("31100", GameActivity.VERSION);
        assertEquals("sensorLandscape", DeviceConfig.orientation);
        ShadowActivity.IntentForResult game = shadowOf(start).getNextStartedActivityForResult();
        assertEquals("com.solsatra.android.GAND.GloftFAIP.GloftFAIP", game.intent.getComponent().getClassName());
        assertEquals(274, game.requestCode);
        assertEquals(800, start.screenWidth);
        assertEquals(480, start.screenHeight);
        assertFalse(start.isFinishing());
    }

    /** Back on the game finishes it; its result reaches Start, as a device hands it on once the game is paused. */
    @Test
    public void backOnTheGameEndsStartThroughTheExitChain() throws Exception {
        Start start = relaunch();
        ShadowActivity.IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
        ActivityController<GloftFAIP> game = Robolectric.buildActivity(GloftFAIP.class, opened.intent).setup();
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.get().isFinishing());
        game.pause();
        shadowOf(start).receiveResult(opened.intent, shadowOf(game.get()).getResultCode(), null);
        assertEquals(274, shadowOf(start).getResultCode());
        assertTrue(start.isFinishing());
        game.stop().destroy();
        // Start's onDestroy now ends the process (System.exit(0); the start runner shows it)
        assertTrue(GameActivity.exitRequested && GameActivity.exiting);
    }

    /** Start shown again with the screen measured, no game over it and no exit asked for: it opens the game again. */
    @Test
    public void resumedWithoutAnExitItFitsTheScreenAndOpensTheGameAgain() throws Exception {
        ActivityController<Start> control = Robolectric.buildActivity(Start.class, new Intent().putExtra("StartFromOutMem", "Yes")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Start start = control.get();
        assertEquals(274, shadowOf(start).getNextStartedActivityForResult().requestCode);
        control.pause().resume();
        ShadowActivity.IntentForResult game = shadowOf(start).getNextStartedActivityForResult();
        assertNotNull("the game is opened again", game);
        assertEquals("com.solsatra.android.GAND.GloftFAIP.GloftFAIP", game.intent.getComponent().getClassName());
        assertEquals(274, game.requestCode);
    }

    /** A later Start that is destroyed would end the test run. */
    @After
    public void clearExit() {
        GameActivity.exitRequested = GameActivity.exiting = false;
    }

    private static Start relaunch() {
        Intent intent = new Intent().putExtra("StartFromOutMem", "Yes");
        Start start = Robolectric.buildActivity(Start.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }
}
