/*
 * Drives the in-game promotion screen of IgpController inside a Robolectric host activity. Each
 * test resets the controller's static state and edits the app's manifest metadata, which supplies
 * the page addresses. It then starts the screen with startIgp and enterPromo and steps frames with
 * processAction. Finally it reads the address that pressing OK hands to the platform, taken from
 * the next started activity. processAction returns false while the screen keeps running, and true
 * after Back or when the screen cannot run. One test instead goes through the real game's options
 * menu and key events, saving the drawn frames as PNG files.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import app.canvas.Graphics;
import app.canvas.ItemListener;
import app.canvas.MenuItem;
import app.canvas.Screen;
import app.game.GameActivity;
import com.solsatra.android.wrapper.AppUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Native graphics make view.draw fill real pixels for the saved PNGs. The qualifiers give an
 * 800x480 landscape mdpi screen, which matches the bitmap the menu test draws into.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class IgpControllerTest {
    /**
     * GameActivity whose game hooks do nothing. The controller gets a real activity for starting
     * intents and reading metadata, with no game running.
     */
    public static class TestActivity extends GameActivity {
        public void startGame() {
        }

        protected void pauseGame() {
        }

        public void resetGame(boolean unconditional) {
        }
    }

    /**
     * Bare Screen that receives the soft keys (items) and the listener the controller installs;
     * softKey reads both.
     */
    static class TestScreen extends Screen {
    }

    /**
     * Common prefix of the expected addresses; a test appends the page's query part, e.g. REDIR +
     * "game=RACING".
     */
    private static final String REDIR = "https://promo.example/redir/?from=FAIP&";

    /**
     * Built and set up for each test instance, so every test gets its own activity; JUnit makes a
     * new instance of the class per test.
     */
    private final ActivityController<TestActivity> host = Robolectric.buildActivity(TestActivity.class).setup();
    private final GameActivity activity = host.get();
    private final Screen screen = new TestScreen();
    /**
     * Passed to startIgp as the game's listener; it ignores every item.
     */
    private final ItemListener gameListener = (item, s) -> { };

    @After
    public void destroyHost() {
        host.destroy(); // its poll timer posts to the main looper until then, into later tests too
    }

    /** IgpController starts once per process: each test gets its static fields as a fresh load of the class has them. */
    @Before
    public void freshController() throws Exception {
        // Reads the class's own bytes as a resource rather than through Class.forName, which would
        // just return the class that is already loaded.
        String name = IgpController.class.getName();
        ClassLoader parent = IgpController.class.getClassLoader();
        byte[] code;
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            code = in.readAllBytes();
        }
        // The anonymous loader defines the class itself instead of delegating to the parent, which
        // yields a second copy whose statics start from scratch.
        Class<?> fresh = new ClassLoader(parent) {
            Class<?> define() {
                return defineClass(name, code, 0, code.length);
            }
        }.define();
        // f.get(null) triggers the copy's static initialization; each value is then copied onto
        // the field of the same name in the real class.
        for (Field f : fresh.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                Field target = IgpController.class.getDeclaredField(f.getName());
                f.setAccessible(true);
                target.setAccessible(true);
                target.set(null, f.get(null));
            }
        }
    }

    /**
     * Returns the live metadata Bundle from the package manager's package info. Keys removed or
     * put here are what the controller reads on its next startIgp.
     */
    private Bundle properties() {
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    /** Starts the screen as the game does and runs its loading frames. */
    private void enter() {
        // The twelve zero-action frames let the loading phase pass; each must return false,
        // meaning the screen still runs.
        IgpController.startIgp(activity, screen, 480, 320, gameListener);
        assertTrue(IgpController.isAvailable());
        IgpController.enterPromo("Loading", 0);
        for (int i = 0; i < 12; i++) {
            assertFalse(IgpController.processAction(0));
        }
    }

    private void softKey(String label) {
        // Finds the soft key by its label and fires the screen's listener with it, as a key press
        // would. The error reports how many items there were.
        for (Object item : screen.items) {
            if (((MenuItem) item).getLabel().equals(label)) {
                screen.listener.onItemSelected((MenuItem) item, screen);
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " in " + screen.items.size());
    }

    /** Presses OK and returns the address that the next frame hands to the platform. */
    private String ok() {
        softKey("OK");
        // The frame and paint after the press are where the address gets handed over, so the
        // started intent is read only after both.
        assertFalse(IgpController.processAction(0));
        IgpController.paintScreen(new Graphics());
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** Runs one frame with the action on a thread of its own: a frame that does not return in 5 s fails. */
    private static void frame(int action) throws InterruptedException {
        // The daemon thread and the 5 s join turn a frame that never returns into a failure
        // instead of a hung run. The daemon flag also keeps a stuck thread from blocking JVM exit.
        Thread frame = new Thread(() -> IgpController.processAction(action));
        frame.setDaemon(true);
        frame.start();
        frame.join(5000);
        assertFalse("the frame of action " + action + " did not return", frame.isAlive());
    }

    private static String menu(Activity game) {
        // Lets the activity fill a fake menu and joins the item titles with commas, e.g. "More
        // games,Premium".
        RoboMenu menu = new RoboMenu();
        game.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ",").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private static void png(Bitmap screen, String name) throws Exception {
        // Writes a lossless PNG under target/igp, creating the folder when it is missing.
        new File("target/igp").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/igp/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The game's menu entry opens the screen; keys move, OK opens the page's address, Back returns to the game. */
    @Test
    public void gameMenuEntryOpensTheScreenWhoseOkOpensThePagesAddressAndBackReturns() throws Exception {
        // Starts the full game. Each draw first advances the main looper by 50 ms, so posted
        // frames run before the view is drawn into the 800x480 bitmap.
        ActivityController<GloftFAIP> control = GameControllerTest.startGame();
        GloftFAIP game = control.get();
        View view = GloftFAIP.controller.getView();
        Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Runnable draw = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.draw(new Canvas(frame));
        };
        draw.run();
        // Before the screen opens, the menu holds the game's own two entries. Item 0 opens the
        // screen, after which the menu becomes its soft keys Back and OK.
        assertEquals("More games,Premium", menu(game));
        shadowOf(game).clickMenuItem(0);
        for (int i = 0; i < 12; i++) {
            draw.run();
        }
        png(frame, "01-first-page");
        assertEquals("Back,OK", menu(game));
        // DPAD_RIGHT moves to the next page, whose address is game=PUZZLE. Menu item 1 is OK, and
        // the two draws carry the request through.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        draw.run();
        png(frame, "02-next-page");
        shadowOf(game).clickMenuItem(1);
        draw.run();
        draw.run();
        assertEquals(REDIR + "game=PUZZLE", shadowOf(game).getNextStartedActivity().getDataString());
        // Back plus two frames returns to the game: the game menu is restored and the activity is
        // not finishing.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        draw.run();
        draw.run();
        png(frame, "03-back-in-the-game");
        assertEquals("More games,Premium", menu(game));
        assertFalse(game.isFinishing());
        control.pause().stop().destroy();
    }

    @Test
    public void arrowsWrapInsideTheirTabAndTabsSwitch() {
        enter();
        // Traced: after action 29, OK gives the ctg=GMCL page; action 24 reaches the operator page
        // and a second 24 wraps back to GMCL; 28 then lands on RACING and 23 on TOPGAME.
        IgpController.processAction(29);
        assertEquals(REDIR + "ctg=GMCL", ok());
        IgpController.processAction(24);
        // The operator address gets the game's code in place of its placeholder.
        assertEquals("https://promo.example/redir/?from=FAIP&ctg=CCTL", ok());
        IgpController.processAction(24);
        assertEquals(REDIR + "ctg=GMCL", ok());
        IgpController.processAction(28);
        assertEquals(REDIR + "game=RACING", ok());
        IgpController.processAction(23);
        assertEquals(REDIR + "game=TOPGAME", ok());
    }

    @Test
    public void pageWithoutAnAddressIsSkippedAndWithoutAnyTheScreenIsUnavailable() throws Exception {
        // With PUZZLE's address gone, that page is dropped, so the move that would reach it lands
        // on NEWGAME.
        properties().remove("URL-SCFR-PUZZLE");
        enter();
        IgpController.processAction(24);
        assertEquals(REDIR + "game=NEWGAME", ok());

        // After the reset, the other five addresses are removed too, and startIgp reports the
        // screen unavailable.
        freshController();
        for (String key : new String[] {"URL-SCFR-RACING", "URL-NEWGAME", "URL-TOPGAME", "URL-GMCL", "URL-OPERATOR"}) {
            properties().remove(key);
        }
        IgpController.startIgp(activity, screen, 480, 320, gameListener);
        assertFalse(IgpController.isAvailable());
    }

    /** A tab whose group has no page with an address keeps the page shown. */
    @Test
    public void tabOfAGroupWithoutPagesKeepsThePage() throws Exception {
        // A copy of the metadata, restored after the reset halfway through.
        Bundle given = new Bundle(properties());
        properties().remove("URL-GMCL");
        properties().remove("URL-OPERATOR");
        enter();
        // With GMCL and the operator address gone, the category tab has no page, so action 29
        // keeps RACING shown. Back then ends the screen, and the frame returns true.
        frame(29);
        assertEquals(REDIR + "game=RACING", ok());
        softKey("Back");
        assertTrue(IgpController.processAction(0));

        freshController();
        // The metadata is restored and the four game pages are removed, so action 28 finds no game
        // page and GMCL stays.
        properties().putAll(given);
        for (String key : new String[] {"URL-SCFR-RACING", "URL-SCFR-PUZZLE", "URL-NEWGAME", "URL-TOPGAME"}) {
            properties().remove(key);
        }
        enter();
        frame(28);
        assertEquals(REDIR + "ctg=GMCL", ok());
    }

    /** A more-games address without its status leaves the pages on. */
    @Test
    public void moreGamesAddressWithoutItsStatusKeepsThePages() {
        // more_games_url is set without its status key, and the first page is still RACING.
        properties().putString("more_games_url", "https://promo.example/more");
        enter();
        assertEquals(REDIR + "game=RACING", ok());
    }

    /** A URL template puts each section's name in place of its SCFR placeholder and keeps the rest. */
    @Test
    public void templatePutsTheSectionNameInPlaceOfItsPlaceholder() {
        // Expected trace: the code placeholder becomes FAIP, the game placeholder becomes RACING,
        // t=1 is kept, and ctg=SCFR01&lg=EN follow it.
        properties().putString("URL-TEMPLATE-GAME", "https://promo.example/redir/?from=XXXX_GAME_IGP_CODE&game=XXXX&t=1");
        properties().putString("IGP-CATEGORIES", "SCFR=SCFR");
        properties().putString("IGP-FREEMIUM", "RACING=1");
        enter();
        assertEquals(REDIR + "game=RACING&t=1&ctg=SCFR01&lg=EN", ok());
    }

    @Test
    public void withoutItsDataTheScreenIsUnavailableAndItsFramesEndAtOnce() {
        // AppUtils is pointed at an activity whose assets are the system's, where the controller's
        // data is absent. startIgp then marks the screen unavailable, and the first frame returns
        // true at once.
        AppUtils.init(new Activity() {
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        IgpController.startIgp(activity, screen, 480, 320, gameListener);
        assertFalse(IgpController.isAvailable());
        assertTrue(IgpController.processAction(0));
    }
}
