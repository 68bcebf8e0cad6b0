/*
 * Each test starts GloftFAIP through startGame, lets two frames pass, and then works on the live
 * GameController and its statics: actors by id, the camera, objectives, path finding, the sound
 * channels of SpritePlayer and the options menu. A frame advances the paused main looper by 50 ms
 * and draws the view into one shared 800 x 480 bitmap, which the pixel checks read and png saves.
 * The static fields of the game, canvas and activity outlive a test, so start and stop set them
 * back. stop also destroys the activity unless a test has already done so.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.canvas.GameCanvas;
import app.canvas.MenuItem;
import app.game.GameActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The game as GloftFAIP runs it, started behind the licence check (the game activity built
 * directly). Each test draws its frames into an 800 x 480 screen; the PNGs go to target/game/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameControllerTest {
    /**
     * ARGB values of wall and grass tiles as they appear in the screen bitmap.
     */
    private static final int WALL = 0xFF5A5A64, GRASS = 0xFF3E8E41;
    private ActivityController<GloftFAIP> control;
    private GameController game;
    /**
     * Reused by every frame, and each draw paints over the last one.
     */
    private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

    @Before
    public void start() throws Exception {
        control = startGame();
        game = GloftFAIP.controller;
        // Two frames, so the level is drawn before a test reads pixels or actors.
        frames(2);
    }

    /**
     * Builds the game with its window focused and waits until its canvas's event thread has handled the focus
     * (renderState, static, is set back first: a game of an earlier test leaves it set). Each game gets the media
     * info that its players need: SpritePlayer keeps the players that the process's first game loaded.
     */
    static ActivityController<GloftFAIP> startGame() throws InterruptedException {
        // MediaInfo(500, 0) gives every data source a length of 500 ms and no preparation delay,
        // so the shadow players accept whatever source the game sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GloftFAIP.controller = null;
        GameCanvas.renderState = 0;
        ActivityController<GloftFAIP> control = Robolectric.buildActivity(GloftFAIP.class).setup().windowFocusChanged(true);
        // Polls every 10 ms for up to 30 s while the canvas event thread handles the focus.
        for (int i = 0; i < 3000 && GameCanvas.renderState == 0; i++) {
            Thread.sleep(10);
        }
        assertNotEquals("the focus reached the game", 0, GameCanvas.renderState);
        return control;
    }

    @After
    public void stop() {
        // The soft-key test destroys the activity itself.
        if (!control.get().isDestroyed()) {
            control.pause().stop().destroy(); // its poll timer posts to the main looper until then, into later tests too
        }
        // Both flags are static, and ending the game sets them.
        GameActivity.exitRequested = GameActivity.exiting = false;
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor advances the looper clock by 50 ms and runs whatever falls due, so each pass
            // is one frame of game time; frames(160) is 8 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            game.getView().draw(new Canvas(screen));
        }
    }

    private void png(String name) throws Exception {
        new File("target/game").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/game/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with meta state 0.
        game.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * There is only one move, so the gesture jumps straight from start to end with no points
     * between.
     */
    private void drag(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** The MediaPlayer of a sound channel (SpritePlayer keeps its players private). */
    private static MediaPlayer player(int channel) throws Exception {
        // A static array with one element per channel; each element's private player field holds
        // its MediaPlayer.
        Field players = SpritePlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        Object player = ((Object[]) players.get(null))[channel];
        Field media = player.getClass().getDeclaredField("player");
        media.setAccessible(true);
        return (MediaPlayer) media.get(player);
    }

    @Test
    public void levelDrawsTilesAndActorsAndTheyMoveFrameAfterFrame() throws Exception {
        png("01-level");
        assertEquals(GRASS, screen.getPixel(5, 5));
        // Tiles are 32 px, so cell (10, 8) has its centre at (336, 272).
        assertEquals(WALL, screen.getPixel(10 * 32 + 16, 8 * 32 + 16));
        Actor siege = Actor.findFirstById(1), walker = Actor.findFirstById(2), other = Actor.findFirstById(3);
        // A pixel 12 px up and to the left of an actor's position lies on its sprite, not on the
        // grass.
        int siegeColour = screen.getPixel(siege.x - 12, siege.y - 12);
        assertNotEquals(GRASS, siegeColour);
        assertNotEquals(siegeColour, screen.getPixel(walker.x - 12, walker.y - 12));
        // The x + y sums are compared later as a cheap sign that an actor has moved.
        int frame = siege.player.frameIndex, walkerX = walker.x + walker.y, otherX = other.x + other.y;
        frames(6);
        // Six frames, 300 ms, are enough for the siege actor's animation to change frame.
        assertNotEquals(frame, siege.player.frameIndex);
        assertNotEquals(siegeColour, screen.getPixel(siege.x - 12, siege.y - 12));
        frames(160);
        png("02-later");
        // After 8 s only one of the other two actors needs to have moved.
        assertTrue(walker.x + walker.y != walkerX || other.x + other.y != otherX);
    }

    @Test
    public void draggedActorWalksAroundTheWallAndGroundDragScrollsTheCamera() throws Exception {
        Actor siege = Actor.findFirstById(1);
        // Grabbing 8 px above the siege actor and dropping on the centre of cell (13, 8), which is
        // (432, 272), starts a walk, so pathState[0] becomes 1.
        drag(siege.x, siege.y - 8, 13 * 32 + 16, 8 * 32 + 16);
        assertEquals(1, siege.pathState[0]);
        Set<Integer> cells = new HashSet<>();
        // Runs up to 400 frames until pathState[0] is back to 0, storing each cell as y * 100 + x.
        for (int i = 0; i < 400 && siege.pathState[0] != 0; i++) {
            frames(1);
            cells.add(siege.cellY * 100 + siege.cellX);
            // Column 10, rows 5 to 11, is the wall, and the walk must never enter it.
            assertFalse(siege.cellX == 10 && siege.cellY >= 5 && siege.cellY <= 11);
            if (i == 30) {
                png("03-walking");
            }
        }
        assertEquals(13, siege.cellX);
        assertEquals(8, siege.cellY);
        // More than 6 distinct cells show that the actor went around the wall.
        assertTrue(cells.size() > 6);

        // From a wall cell, where no actor stands, across the ground.
        int cameraY = GameController.cameraY;
        // A drag of -500 in x and -200 in y moves the camera the other way: y grows by 200, and x
        // would grow by 500 but stops at its maximum, 1280 - 800 - 1 = 479.
        drag(340, 240, -160, 40);
        frames(1);
        png("04-scrolled");
        assertEquals(GameController.getMaxCameraX(), GameController.cameraX);
        assertEquals(1280 - 800 - 1, GameController.cameraX);
        assertEquals(cameraY + 200, GameController.cameraY);
        // The wall cell (25, 18) has its centre at (816, 592) in the map, so on screen it is at x
        // 816 - 479 = 337.
        assertEquals(WALL, screen.getPixel(25 * 32 + 16 - 479, 18 * 32 + 16 - GameController.cameraY));
        GameController.scrollCameraTo(0, -50, 5000);
        // The camera ends at x 0 and at the largest y, 768 - 480 - 1 = 287, within the 1280 x 768
        // map.
        assertArrayEquals(new int[] {0, 768 - 480 - 1}, new int[] {GameController.cameraX, GameController.cameraY});
    }

    @Test
    public void tappedItemMakesTheObjectiveReadyAndTheTargetOnScreenCompletesIt() throws Exception {
        Actor owner = Actor.findFirstById(12);
        // With the camera moved before the item is tapped, objective 0 stays at 0, and
        // completeObjective on it does nothing.
        GameController.scrollCameraTo(0, 2000, 2000);
        frames(1);
        assertEquals(0, GameController.objectiveStates[0][0]);
        GameController.completeObjective(0);
        assertEquals(0, GameController.objectiveStates[0][0]);
        GameController.scrollCameraTo(0, 0, 0);
        // A tap at (300, 370) with the camera at 0 hits the item: objective 0 goes to 7 and actor
        // 10 toggles.
        touch(MotionEvent.ACTION_DOWN, 300, 370);
        touch(MotionEvent.ACTION_UP, 300, 370);
        assertEquals(7, GameController.objectiveStates[0][0]);
        assertTrue(Actor.findFirstById(10).isToggled());
        frames(1);
        // The next frame wakes actor 12.
        assertFalse(owner.dormant);
        png("05-objective-ready");
        // The same scroll that did nothing before now completes the objective, giving state 8 and
        // stage 1.
        GameController.scrollCameraTo(0, 2000, 2000);
        frames(1);
        png("06-objective-complete");
        assertEquals(8, GameController.objectiveStates[0][0]);
        assertEquals(1, GameController.currentStage);
    }

    @Test
    public void pathFinderGoesAroundBlockedCellsDiagonallyAndNotToUnreachableOnes() {
        PathFinder finder = new PathFinder();
        finder.passMask = GameController.getPassMask(123);
        // Paths are stored as y * 40 + x from the goal back to the start: going from (5, 1) to (8,
        // 4) gives (8, 4), (7, 3), (6, 2), (5, 1), all diagonal steps.
        finder.findPath(5, 1, 7, 8, 4);
        assertArrayEquals(new short[] {4 * 40 + 8, 3 * 40 + 7, 2 * 40 + 6, 1 * 40 + 5}, finder.path);
        // From (9, 8) to (11, 8), the wall in column 10 forces a detour that is 11 cells long.
        finder.findPath(9, 8, 3, 11, 8);
        for (int i = 1; i < finder.getPathLength(); i++) {
            int x = finder.path[i] % 40, y = finder.path[i] / 40, nx = finder.path[i - 1] % 40, ny = finder.path[i - 1] / 40;
            assertTrue(Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1);
            // Each step moves at most one cell on each axis, and a diagonal step needs both cells
            // beside it to be free, so no corner of a blocked cell is cut.
            assertFalse(GameController.isCellBlocked(nx, ny, 3) || GameController.isCellBlocked(nx, y, 3) || GameController.isCellBlocked(x, ny, 3));
        }
        assertEquals(11, finder.getPathLength());
        // The solid tree on (4, 4) is gone around, without cutting its corners.
        finder.findPath(3, 3, 7, 5, 5);
        assertEquals(5, finder.getPathLength());
        // (10, 8) is in the wall column, so there is no path: the path is null and its length is
        // 0.
        finder.findPath(9, 8, 3, 10, 8);
        assertNull(finder.path);
        assertEquals(0, finder.getPathLength());
    }

    @Test
    public void levelSoundPlaysConvertedUntilPauseWithVolumeAndFramesStopWhilePaused() throws Exception {
        // After start, findChannelFor(0) gives the channel that loops the level sound.
        int channel = SpritePlayer.findChannelFor(0);
        MediaPlayer music = player(channel);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        assertTrue(music.isLooping());
        GLLib.openPack("/2");
        // The pack holds the tone in a non-PCM form; convertToWav gives the bytes that were
        // written to the cache file.
        byte[] wav = SpritePlayer.convertToWav(GLLib.loadPackData(GameController.mapInfo[6]));
        File file = null;
        // The cache file whose path matches the player's data source is the file it plays.
        for (File f : game.getView().getContext().getCacheDir().listFiles()) {
            if (DataSource.toDataSource(f.getPath()).equals(shadowOf(music).getDataSource())) {
                file = f;
            }
        }
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0f);
        SpritePlayer.setMasterVolume(50);
        // A master volume of 50 out of 100 sets the left volume to 0.5.
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0f);
        SpritePlayer.setMasterVolume(100);

        control.pause();
        // Pausing releases the level player, so it ends instead of pausing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        Actor siege = Actor.findFirstById(1);
        int frame = siege.player.frameIndex;
        // Running what the pause posted first, and then clearing the flag, leaves only what the
        // next frames do.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(game.getView()).clearWasInvalidated();
        frames(10);
        // While the game is paused, frames neither invalidate the view nor advance the siege
        // actor's animation.
        assertFalse(shadowOf(game.getView()).wasInvalidated());
        assertEquals(frame, siege.player.frameIndex);
        control.resume();
        frames(10);
        assertTrue(shadowOf(game.getView()).wasInvalidated());
        assertNotEquals(frame, siege.player.frameIndex);
        // After resume, the level sound's channel is looked up again, since the old player has
        // ended.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(SpritePlayer.findChannelFor(0))).getState());
    }

    @Test
    public void quickPauseLeavesNoChannelPlayingAndTheNextResumeLoopsTheLevelSoundOnce() throws Exception {
        // A pause, resume and pause in quick succession leave no level sound playing; one later
        // resume then loops it on exactly one channel, not two.
        control.pause().resume().pause();
        assertEquals(0, levelSoundChannels());
        control.resume();
        frames(2);
        assertEquals(1, levelSoundChannels());
    }

    /** The channels whose player plays the level's sound (SpritePlayer has 7). */
    private static int levelSoundChannels() throws Exception {
        int count = 0;
        for (int channel = 0; channel < 7; channel++) {
            // A channel counts if its sound is mapInfo[8] and its player is playing.
            if (SpritePlayer.getChannelSound(channel) == GameController.mapInfo[8] && player(channel).isPlaying()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void packSoundIsPcmForThePlayerChannelsGoByPriorityAndAStopFadesStepByStep() throws Exception {
        GLLib.openPack("/2");
        byte[] tone = GLLib.loadPackData(GameController.mapInfo[6]);
        byte[] wav = SpritePlayer.convertToWav(tone);
        assertTrue(SpritePlayer.isNotPcm(tone));
        assertFalse(SpritePlayer.isNotPcm(wav));
        // 44 bytes of WAV header and 8 * 505 = 4040 bytes of samples, one byte each.
        assertEquals(44 + 8 * 505, wav.length);
        double error = 0;
        for (int t = 0; t < 8 * 505; t++) {
            // Each sample is compared with a 440 Hz sine at 8000 samples a second, whose amplitude
            // of 6000 is scaled by 1/256 to about 23 around the unsigned 8-bit middle of 128; the
            // mean error must stay under 2.
            error += Math.abs(128 + 6000 * Math.sin(2 * Math.PI * 440 * t / 8000) / 256 - (wav[44 + t] & 0xFF));
        }
        assertTrue(error / (8 * 505) < 2);

        int music = SpritePlayer.findChannelFor(0);
        Set<Integer> channels = new HashSet<>();
        // Six plays fill the six channels other than the level sound's, and a seventh finds none
        // and gives -1.
        for (int i = 0; i < 6; i++) {
            channels.add(SpritePlayer.playChannel(1, 1, 100, 5));
        }
        assertEquals(6, channels.size());
        assertFalse(channels.contains(music) || channels.contains(-1));
        assertEquals(-1, SpritePlayer.playChannel(1, 1, 100, 5));
        // startChannel, and a playChannel with 2 instead of 5 as the last argument, each reuse one
        // of the six, while the level sound keeps its channel.
        assertTrue(channels.contains(SpritePlayer.startChannel(1, 1, 100, 5, true, 0)));
        assertTrue(channels.contains(SpritePlayer.playChannel(1, 1, 100, 2)));
        assertEquals(music, SpritePlayer.findChannelFor(0));

        MediaPlayer player = player(music);
        // At 2/100 a frame the volume goes 0.98, then 0.96, and after 50 frames in all it reaches
        // 0 and the player ends.
        SpritePlayer.stopChannelsOf(0, 500);
        // a wav fades by 2 of 100 an update, one a frame
        frames(1);
        assertEquals(0.98f, shadowOf(player).getLeftVolume(), 0.001f);
        frames(1);
        assertEquals(0.96f, shadowOf(player).getLeftVolume(), 0.001f);
        frames(48);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void softKeysOpenTheMenuWithItsTwoEntriesAndBackEndsTheGame() {
        // Sends the menu key; onPrepareOptionsMenu then fills a RoboMenu with the game's two
        // entries.
        game.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        RoboMenu menu = new RoboMenu();
        assertTrue(control.get().onPrepareOptionsMenu(menu));
        assertEquals("More games", menu.getItem(0).getTitle());
        assertEquals("Premium", menu.getItem(1).getTitle());
        game.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key finishes the activity.
        assertTrue(control.get().isFinishing());
        control.pause().stop().destroy();
        assertTrue(GameActivity.exitRequested && GameActivity.exiting);
        // After destroy, both exit flags are set and actor bucket 1 is empty.
        assertNull(Actor.headByBucket[1]);
    }

    @Test
    public void menuEntryIsRemovedByAnEqualItem() {
        // A new String with the same text shows that removeItem matches by equality, not by
        // identity.
        game.removeItem(new MenuItem(new String("Premium"), 0, 2));
        RoboMenu menu = new RoboMenu();
        assertTrue(control.get().onPrepareOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals("More games", menu.getItem(0).getTitle());
    }
}
