/*
 * Runs the game with the tracker aimed at a local TrackingServer and drives it frame by frame in
 * real time. The test checks the launch package, the boot-clock event, the package sent after a
 * pause and resume, and that nothing is taken from the queue after exit. pump sleeps about 16 ms
 * per frame, advances the shadow clock by the real time that passed multiplied by a speed factor,
 * drains the main looper and draws the game view. Both the tracker's scheduled work and the
 * per-frame ticks therefore run. lastFrame carries the previous frame's time from one pump call
 * into the next.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.solsatra.config.SessionManager;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.TrackingServer;

/**
 * The analytics run: the game activity (GloftFAIP, built directly behind the licence check) starts
 * the tracker with the tracking stand-in running, and each frame that the game draws pumps it
 * (GameController: SessionManager.tick()). The stand-in prints what it is asked and each
 * package it takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class TrackingRunTest {
    private final TrackingServer server;
    private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    /**
     * Set when the test object is built, so the first frame of the first pump advances the clock
     * by the time since construction, times the speed.
     */
    private long lastFrame = System.nanoTime();

    public TrackingRunTest() throws Exception {
        // Started in the constructor, so the server is listening before prepare reads its base
        // address; tearDown stops it.
        server = new TrackingServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Runs after the server stops, so no later test finds a tracker tied to this stopped
        // server in the statics.
        Trackers.reset();
    }

    @Test
    public void trackerStartsWithTheGameAndDeliversItsEvents() throws Exception {
        Trackers.prepare(server);
        // Set before the game starts, so the launch package below still carries 51922 while the
        // package after resume does not.
        server.config = "{\"disabled_events\":[51922]}";
        ActivityController<GloftFAIP> controller = GameControllerTest.startGame();

        System.out.println("[run] game started; frames pump the tracker in real time");
        pump(1, () -> server.packages.size() >= 1);
        // under load the detector's report may already ride in the same package, after the launch events
        assertEquals(List.of(51856, 51905, 51922), TrackingServer.types(server.packages.get(0)).subList(0, 3));
        assertEquals(100002, data(server.packages.get(0), 0).get("launch_type"));
        assertNotNull("the device id came from the id service", GlotTrackingManager.getInstance().getGdid());
        assertEquals(GlotTrackingManager.getInstance().getGdid(), server.packages.get(0).get("gdid"));

        System.out.println("[run] the boot clock runs six times faster than the wall clock");
        pump(6, () -> server.eventTypes().contains(247502));

        System.out.println("[run] pause, then resume");
        // The count before pausing, so the wait and get(sent) below look at the first package
        // posted after the resume.
        int sent = server.packages.size();
        controller.pause();
        controller.resume().windowFocusChanged(true);
        pump(6, () -> server.packages.size() > sent);
        Map<String, Object> resumed = server.packages.get(sent);
        assertEquals("51922 is disabled by the remote config", List.of(51856), TrackingServer.types(resumed));
        assertEquals(100004, data(resumed, 0).get("launch_type"));

        System.out.println("[run] exit");
        controller.get().finish();
        controller.pause().stop().destroy();
        EventQueue queue = GlotTrackingManager.getInstance().eventQueue;
        // Drains whatever is still queued, so the empty check below concerns only the event sent
        // after the exit.
        queue.take(100);
        SessionManager.getInstance().dispatchStrings(247502, new String[] { "after exit" });
        assertTrue("no event is taken after the exit", queue.take(100).isEmpty());
    }

    private static Map<?, ?> data(Map<String, Object> pack, int event) {
        // Reads pack.events[event].data; a package of another shape throws ClassCastException or
        // IndexOutOfBoundsException.
        return (Map<?, ?>) ((Map<?, ?>) ((List<?>) pack.get("events")).get(event)).get("data");
    }

    /** Draws frames of about 16 ms until done, the clock moving speed times as fast as real time. */
    private void pump(int speed, BooleanSupplier done) throws InterruptedException {
        // At most 2000 frames, over 32 s of sleep alone, after which the assertion below fails
        // instead of the test hanging.
        for (int frame = 0; frame < 2000 && !done.getAsBoolean(); frame++) {
            Thread.sleep(16);
            long now = System.nanoTime();
            // If 20 ms of real time passed and speed is 6, the shadow clock moves 120 ms.
            ShadowSystemClock.advanceBy(Duration.ofNanos((now - lastFrame) * speed));
            lastFrame = now;
            shadowOf(Looper.getMainLooper()).idle();
            // Each frame draws onto the same 800x480 bitmap through a new Canvas.
            GloftFAIP.controller.getView().draw(new Canvas(screen));
        }
        assertTrue("the stand-in got what the run waits for", done.getAsBoolean());
    }
}
