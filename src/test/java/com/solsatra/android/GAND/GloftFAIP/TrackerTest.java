/*
 * Tests GlotTrackingManager and EventUploader against a local TrackingServer. The constructor
 * starts a tracker from DESCRIPTOR, which lists the accepted event ids with the types of their
 * parameters, plus batch_size for 900 and prio for 901. tearDown stops the server and resets
 * Trackers. Tests add events and read the queue back through queued(), or post packages and poll
 * the uploader's and tracker's fields until the server's answer shows.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static final String DESCRIPTOR = "{\"events\":{"
            + "\"51885\":{\"params\":[{\"p\":\"error_tracker_id\",\"type\":\"int\"},{\"p\":\"glot_version\",\"type\":\"string\"},"
            + "{\"p\":\"error_reason\",\"type\":\"string\"},{\"p\":\"event_or_package_uuid\",\"type\":\"string\"}]},"
            + "\"900\":{\"batch_size\":2,\"params\":[{\"p\":\"level\",\"type\":\"int\"}]},"
            + "\"901\":{\"prio\":1,\"params\":[{\"p\":\"item\",\"type\":\"string\"}]},"
            + "\"902\":{\"params\":[{\"p\":\"score\",\"type\":\"int\"},{\"p\":\"name\",\"type\":\"string\"}]}}}";

    private final TrackingServer server;
    private final GlotTrackingManager tracker;

    public TrackerTest() throws Exception {
        server = new TrackingServer();
        tracker = Trackers.start(server, DESCRIPTOR);
        // Taking up to 100 items drops whatever the start queued, so queued() sees only the test's
        // own events.
        tracker.eventQueue.take(100);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Trackers.reset();
    }

    private List<String> queued() throws Exception {
        List<String> events = new ArrayList<>();
        for (JsonItem item : tracker.eventQueue.take(100)) {
            JSONObject data = item.json.getJSONObject("data");
            // Each entry is the event id, then error_tracker_id for 51885, then xN when data has
            // count, then the score when present; e.g. a 900 counted twice reads "900 x2".
            events.add(item.id + (item.id == 51885 ? " " + data.get("error_tracker_id") : "")
                    + (data.has("count") ? " x" + data.get("count") : "") + (data.has("score") ? " " + data.get("score") : ""));
        }
        return events;
    }

    @Test
    public void packageWrittenByTheUploaderIsReadBackByTheStandIn() throws Exception {
        JSONObject data = new JSONObject().put("ver", "3.1.1").put("score", 42).put("speed", 1.5).put("name", "Ann");
        JSONObject event = new JSONObject().put("type", 902).put("token", 7).put("data", data);
        String pack = new JSONObject().put("uuid", "p1").put("events", new org.json.JSONArray().put(event)).toString();
        EventUploader uploader = new EventUploader();
        // The upload runs on its own thread, and the loop waits until isRunning turns false.
        uploader.connectPost(server.base() + "/ets", pack);
        while (uploader.isRunning())
            Thread.sleep(20);

        assertEquals(200, uploader.responseCode);
        Map<String, Object> read = server.packages.get(0);
        assertEquals("p1", read.get("uuid"));
        Map<?, ?> readEvent = (Map<?, ?>) ((List<?>) read.get("events")).get(0);
        assertEquals(902, readEvent.get("type"));
        assertEquals(7, readEvent.get("token"));
        Map<?, ?> readData = (Map<?, ?>) readEvent.get("data");
        // ver, score and speed read back unchanged on the server, but name only reads Ann again
        // after decryptPayload.
        assertEquals("the version key stays plain", "3.1.1", readData.get("ver"));
        assertEquals(42, readData.get("score"));
        assertEquals(1.5, readData.get("speed"));
        assertEquals("Ann", tracker.decryptPayload((String) readData.get("name")));
    }

    /** A request closed, as the timeout closes it, while its worker is still inside run: the next request keeps its own result. */
    @Test
    public void requestAfterAClosedOneKeepsItsOwnResult() throws Exception {
        CountDownLatch slowed = new CountDownLatch(1);
        // Only the first call of getRetryCount counts the latch down and sleeps 300 ms, keeping
        // the first worker inside run while the test closes its request.
        RetryPolicy policy = new RetryPolicy(tracker) {
            @Override
            public int getRetryCount() {
                if (slowed.getCount() > 0) {
                    slowed.countDown();
                    try {
                        Thread.sleep(300); // the first worker is slow just after it opened its connection
                    } catch (InterruptedException e) {
                    }
                }
                return super.getRetryCount();
            }
        };
        String pack = new JSONObject().put("uuid", "p2").put("events", new org.json.JSONArray()).toString();
        EventUploader uploader = new EventUploader(policy);
        uploader.connectPost(server.base() + "/ets", pack);
        assertTrue(slowed.await(5, TimeUnit.SECONDS));
        // The second post starts while the first worker still sleeps; after the extra wait both
        // workers are done, and the uploader must still show the second request's 200 and no
        // failure.
        uploader.closeConnection();
        uploader.connectPost(server.base() + "/ets", pack);
        while (uploader.isRunning())
            Thread.sleep(20);
        Thread.sleep(500); // past the first worker's end
        assertFalse(uploader.failed);
        assertEquals(200, uploader.responseCode);
    }

    @Test
    public void eventsAreCheckedAgainstTheDescriptor() throws Exception {
        // Each malformed call is queued as 51885 with an error_tracker_id per fault, 3, 131767 and
        // 131766 for the first three; "many" is kept as given for the int, and "INT:12" is read as
        // 12.
        tracker.addEvent(12345, new Object[] { 1 });
        tracker.addEvent(902, new Object[] { 1 });
        tracker.addEvent(902, new Object[] { 1, "Ann", "extra" });
        tracker.addEvent(902, new Object[] { "many", "Ann" });
        tracker.addEvent(902, new String[] { "INT:12", "Bob" });
        assertEquals("unknown, too few, too many, a text for a number, a tagged number",
                List.of("51885 3", "51885 131767", "51885 131766", "902 many", "902 12"), queued());
    }

    @Test
    public void queueSendsPriorityFirstAndCountsBatchedEvents() throws Exception {
        // 901 has prio 1 and comes first though added last; the four 900 events, with batch_size
        // 2, come out as one item counted twice and two counted once.
        tracker.addEvent(902, new Object[] { 1, "Ann" });
        tracker.addEvent(900, new Object[] { 3 });
        tracker.addEvent(900, new Object[] { 3 });
        tracker.addEvent(900, new Object[] { 3 });
        tracker.addEvent(900, new Object[] { 4 });
        tracker.addEvent(901, new Object[] { "sword" });
        assertEquals(List.of("901", "902 1", "900 x2", "900 x1", "900 x1"), queued());
    }

    @Test
    public void remoteConfigDisablesEventsAndSetsTheSendInterval() throws Exception {
        // The config disables 902 and sets the interval to 60 seconds, kept as 60000 ms; a later
        // config without disabled_events lets 902 through again, and an interval of 5 is raised to
        // 30000.
        assertTrue(HestiaConfigManager.resyncJsonConfig("{\"disabled_events\":[902],\"network_send_interval\":60}"));
        tracker.addEvent(902, new Object[] { 1, "Ann" });
        tracker.addEvent(901, new Object[] { "sword" });
        assertEquals(List.of("901"), queued());
        assertEquals(60000, tracker.networkSendInterval);

        HestiaConfigManager.resyncJsonConfig("{\"network_send_interval\":5}");
        assertEquals("no shorter than the least interval", 30000, tracker.networkSendInterval);
        tracker.addEvent(902, new Object[] { 1, "Ann" });
        assertEquals(List.of("902 1"), queued());
    }

    @Test
    public void refusalBlocksTrackingAndPauseHoldsThePackage() throws Exception {
        GlotTrackingManager.etsUrl = server.base() + "/ets";
        server.status = 503;
        tracker.addEvent(902, new Object[] { 1, "Ann" });
        tracker.eventQueue.add(new JsonItem(0, 3), true, false);
        // Each wait polls up to 1500 times at 20 ms, about 30 s.
        for (int i = 0; i < 1500 && !tracker.eventSender.sendingBlocked; i++)
            Thread.sleep(20);
        assertTrue("503 pauses sending until the game resumes", tracker.eventSender.sendingBlocked);

        // sendingBlocked is cleared by hand so sending resumes; with 403 the held 902 package goes
        // out again, so the server lists 902 twice, and blockedFromServer is set.
        tracker.eventSender.sendingBlocked = false;
        server.status = 403;
        tracker.eventQueue.add(new JsonItem(0, 3), true, false);
        for (int i = 0; i < 1500 && !tracker.blockedFromServer; i++)
            Thread.sleep(20);
        assertTrue(tracker.blockedFromServer);
        assertEquals("the held package was sent again", List.of(902, 902), server.eventTypes());
        // Once blocked, the tracker queues nothing and shouldSendNow is false.
        tracker.addEvent(902, new Object[] { 2, "Bob" });
        assertTrue("a blocked tracker takes no events", tracker.eventQueue.take(100).isEmpty());
        assertFalse(tracker.shouldSendNow());
    }
}
