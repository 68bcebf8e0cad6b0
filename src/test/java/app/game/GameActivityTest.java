/*
 * Drives a GameActivity subclass through its lifecycle with Robolectric and counts the start,
 * pause and reset hooks that the activity calls. The @Before step clears the static paused and
 * exitRequested flags, because they outlive each activity and would otherwise carry over between
 * tests.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.wrapper.AppUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** A game that counts the calls of its MIDlet-style methods. */
    public static class CountingGame extends GameActivity {
        public int starts, pauses, resets;

        public void startGame() {
            starts++;
        }

        protected void pauseGame() {
            pauses++;
        }

        public void resetGame(boolean unconditional) {
            resets++;
        }
    }

    @Before
    public void clearStatics() {
        GameActivity.paused = false;
        GameActivity.exitRequested = false;
    }

    @Test
    public void lifecycleStartsPausesResumesAndResetsTheGame() {
        CountingGame early = new CountingGame();
        // This activity was never set up, so its pause must not reach pauseGame.
        early.pause();
        assertEquals("no pause before the game started", 0, early.pauses);

        ActivityController<CountingGame> controller = Robolectric.buildActivity(CountingGame.class).setup();
        CountingGame game = controller.get();
        // Setup registers the activity both as GameActivity.instance and as the context of
        // AppUtils.
        assertSame(game, GameActivity.instance);
        assertSame(game, AppUtils.getContext());
        assertEquals(1, game.starts);
        controller.pause();
        GameActivity.interruptHandler.pause();
        assertEquals("a second pause is not passed on", 1, game.pauses);
        controller.resume();
        GameActivity.interruptHandler.resume();
        // The count goes from 1 to 2: one start from setup and one from a single resume, although
        // both the controller and the interrupt handler resumed.
        assertEquals("resumed once", 2, game.starts);
        game.finish();
        controller.pause().stop().destroy();
        // Finishing and then destroying the activity calls resetGame once and sets the static
        // exitRequested flag.
        assertEquals(1, game.resets);
        assertTrue(GameActivity.exitRequested);
    }
}
