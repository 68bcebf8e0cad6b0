package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import app.canvas.ItemListener;
import app.canvas.MenuItem;
import app.canvas.Screen;
import app.canvas.ScreenManager;
import com.solsatra.android.wrapper.AppUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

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
        early.pause();
        assertEquals("no pause before the game started", 0, early.pauses);

        ActivityController<CountingGame> controller = Robolectric.buildActivity(CountingGame.class).setup();
        CountingGame game = controller.get();
        assertSame(game, GameActivity.instance);
        assertSame(game, AppUtils.getContext());
        assertEquals(1, game.starts);
        controller.pause();
        GameActivity.interruptHandler.pause();
        assertEquals("a second pause is not passed on", 1, game.pauses);
        controller.resume();
        GameActivity.interruptHandler.resume();
        assertEquals("resumed once", 2, game.starts);
        game.finish();
        controller.pause().stop().destroy();
        assertEquals(1, game.resets);
        assertTrue(GameActivity.exitRequested);
    }

    @Test
    public void appPropertiesComeFromTheManifestMetaData() {
        CountingGame game = Robolectric.buildActivity(CountingGame.class).setup().get();
        assertEquals("3.1.1", game.getAppProperty("MIDlet-Version"));
        assertEquals("3.1.1", GameActivity.gameVersion);
        assertEquals("FAIP", GameActivity.readConfig(game, "GAME-IGP-CODE"));
        assertEquals("googleplay", AppUtils.lookupValue("GAME-SHOP"));
        assertNull(GameActivity.getMetaData(game, "NO-SUCH-PROPERTY"));
    }

    @Test
    public void optionsMenuShowsTheScreensItemsAndHandsOnTheChoice() {
        CountingGame game = Robolectric.buildActivity(CountingGame.class).setup().get();
        Screen screen = new Screen() {
        };
        MenuItem[] chosen = new MenuItem[1];
        screen.addItem(new MenuItem("Promotions", 0, 1));
        screen.addItem(new MenuItem("Premium", 0, 2));
        screen.setListener(new ItemListener() {
            public void onItemSelected(MenuItem item, Screen target) {
                chosen[0] = item;
            }
        });
        ScreenManager.attach(game).setScreen(screen);
        Menu menu = new RoboMenu(game);
        assertTrue(game.onPrepareOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Premium", menu.getItem(1).getTitle());
        game.onOptionsItemSelected(menu.getItem(1));
        assertSame(screen.items.get(1), chosen[0]);
    }
}
