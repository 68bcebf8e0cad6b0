package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.game.GameActivity;
import app.game.GameActivityTest.CountingGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformCheckTest {
    @Test
    public void failedPlatformCheckFinishesAllAndOpensNt() throws Exception {
        CountingGame game = Robolectric.buildActivity(CountingGame.class).setup().get();
        java.lang.reflect.Field single = Pt.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null); // the check runs once a process; an earlier test's Start may have run it
        Pt.getInstance().init();
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(ActivityMessage.class.getName())) {
                started = null; // the integrity warning of the game's resume
            }
        }
        assertEquals(Nt.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(Pt.getInstance().getKeyName(), false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the finish-all broadcast and the failed check end the game", game.isFinishing());
        assertTrue(GameActivity.exitRequested);
    }
}
