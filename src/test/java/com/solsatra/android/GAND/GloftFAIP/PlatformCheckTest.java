package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertNotNull;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformCheckTest {
    @Test
    public void relaunchStartsThePlatformCheckWhoseFailureFinishesAllAndOpensNt() throws Exception {
        GameActivity.exitRequested = false;
        ActivityController<CountingGame> control = Robolectric.buildActivity(CountingGame.class).setup();
        CountingGame game = control.get();
        ReflectionHelpers.setStaticField(Pt.class, "instance", null); // the check runs once a process; an earlier test's Start may have run it
        Robolectric.buildActivity(Start.class, new Intent().putExtra("StartFromOutMem", "Yes")).setup();
        Intent nt = null;
        for (int i = 0; i < 600 && nt == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(50);
            } else if (started.getComponent().getClassName().equals(Nt.class.getName())) {
                nt = started; // the others: the game that Start opens, the integrity warning of the game's resume
            }
        }
        assertNotNull("the check's thread opened Nt", nt);
        assertTrue(nt.getBooleanExtra(Pt.getInstance().getKeyName(), false));
        assertTrue((nt.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        for (int i = 0; i < 600 && !GameActivity.exitRequested; i++) {
            Thread.sleep(50); // the thread ends the game 500 ms after Nt
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the finish-all broadcast and the failed check end the game", game.isFinishing());
        assertTrue(GameActivity.exitRequested);
        control.destroy(); // its poll timer posts to the main looper until then, into later tests too
    }
}
