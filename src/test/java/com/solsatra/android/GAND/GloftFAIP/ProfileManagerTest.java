/*
 * Drives ProfileManager against a local ProfileServer the way a game polls it. Each operation is
 * started with a number, the static finished flag is polled, and getResult gives 0 on success, a
 * negative code, or the HTTP status the server answered. setUp points the profile.url property at
 * a fresh server and clears the singleton's static instance and busy flag, so no test inherits a
 * created profile. tearDown stops the server and clears the property. Tests then check the JSON
 * the server stored and its request log.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import com.solsatra.android.wrapper.AppUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.ProfileServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private ProfileServer server;
    private ProfileManager manager;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(activity);
        server = new ProfileServer();
        // The manager reads its base URL from this property, so the tests below reach another
        // server just by setting it again.
        System.setProperty("profile.url", server.url());
        // instance and busy are static, so a profile created or an operation left running by an
        // earlier test would otherwise carry into this one.
        ProfileManager.instance = null;
        ProfileManager.busy = false;
        manager = ProfileManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("profile.url");
    }

    /** Runs one operation the way a game does: start it, poll finished, read the result. */
    private int run(int op, Object data, String deviceGUID) throws InterruptedException {
        return await(manager.startOperation(op, data, deviceGUID));
    }

    /**
     * A refused start fails here at once instead of returning a result left from the previous
     * operation.
     */
    private int await(boolean started) throws InterruptedException {
        assertTrue(started);
        // Up to 6000 polls at 10 ms, about a minute, before the assertion below gives up.
        for (int i = 0; i < 6000 && !ProfileManager.finished; i++) {
            Thread.sleep(10);
        }
        assertTrue(ProfileManager.finished);
        return manager.getResult();
    }

    private JsonData data(String json) {
        return new JsonData(json);
    }

    private JSONObject stored() throws Exception {
        return new JSONObject(server.profile("player1"));
    }

    @Test
    public void createReadSetMergeDeleteThroughTheServer() throws Exception {
        assertEquals(0, run(0, "player1", null));
        assertTrue(manager.isReady());
        // Creating leaves the server a profile whose only field is total_playtime at 0.
        assertEquals("{\"total_playtime\":0}", server.profile("player1"));
        assertEquals(0, run(1, null, null));
        assertEquals(0, run(6, data("{\"level\":5}"), "device-1"));
        assertEquals(5, stored().getInt("level"));
        // queueMerge returns whether it started, so its result goes through the same await.
        assertEquals(0, await(manager.queueMerge(data("{\"xp\":2000,\"country\":\"de\"}"))));
        assertEquals("de", stored().getString("country"));
        assertEquals(0, run(3, null, null));
        assertEquals("{\"total_playtime\":0}", server.profile("player1"));
        // In the log, the entry just after the DELETE answered 200 is a GET answered 404.
        int delete = server.log.indexOf("DELETE /profiles/player1 -> 200");
        assertEquals("GET /profiles/player1 -> 404", server.log.get(delete + 1));
    }

    /** The merge rules: "_" fields always pass, others only if the remote profile has them with a compatible type. */
    @Test
    public void mergeKeepsOnlyKnownFieldsOfTheirType() throws Exception {
        assertEquals(0, run(0, "player1", null));
        JsonData inventory = new JsonData();
        inventory.putInt("cash", 7);
        JsonData update = data("{\"xp\":2000,\"country\":3,\"unknown\":1,\"_local\":\"kept\"}");
        update.put("inventory", inventory);
        // Op 5 merges leniently: xp, _local and the nested inventory are stored, while country (a
        // number here) and unknown are dropped, and the result is still 0.
        assertEquals(0, run(5, update, null));
        JSONObject profile = stored();
        assertEquals(2000, profile.getInt("xp"));
        assertEquals("kept", profile.getString("_local"));
        assertEquals(7, profile.getJSONObject("inventory").getInt("cash"));
        assertFalse(profile.has("country"));
        assertFalse(profile.has("unknown"));

        // A field whose type the remote profile does not accept is refused as a whole; so is a null.
        assertEquals(-31, run(6, data("{\"level\":\"high\"}"), null));
        assertEquals(-31, run(6, data("{\"level\":null}"), null));
        assertEquals(-29, run(6, data("{}"), null));

        // push writes the accepted fields over the local profile, which keeps its other fields.
        assertEquals(0, run(4, data("{\"level\":9,\"unknown\":1}"), null));
        profile = stored();
        assertEquals(9, profile.getInt("level"));
        assertEquals(2000, profile.getInt("xp"));
        assertFalse(profile.has("unknown"));

        // deleteCT removes the profile and writes back the local fields without the "_" ones.
        assertEquals(0, run(2, null, null));
        profile = stored();
        assertEquals(2000, profile.getInt("xp"));
        assertFalse(profile.has("_local"));
    }

    @Test
    public void notConnectedOrNotCreatedFailsLocally() throws Exception {
        // No profile exists yet in this test, so delete and merge both end with -28.
        assertEquals(-28, run(3, null, null));
        assertEquals(-28, run(5, data("{\"xp\":1}"), null));
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, create ends with -21 and the manager is not ready; the empty log
        // shows that none of the three calls reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-21, run(0, "player1", null));
        assertFalse(manager.isReady());
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void serverAnswersComeBackAsTheResult() throws Exception {
        assertEquals(0, run(0, "player1", null));
        // Another device deleted the profile: the delete finds none.
        server.stop();
        ProfileServer other = new ProfileServer();
        System.setProperty("profile.url", other.url());
        try {
            assertEquals(404, run(3, null, null));
        } finally {
            other.stop();
        }
        // Nothing listens: the error gives -1.
        assertEquals(-1, run(1, null, null));

        // Port 0 lets the system pick a free loopback port; each request is answered 500 with no
        // body (length -1), and that status is the result.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("profile.url", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            assertEquals(500, run(1, null, null));
        } finally {
            failing.stop(0);
        }

        // A server that takes the request and never answers: the wait ends after the read timeout.
        int readTimeout = NetworkConfig.readTimeoutMs;
        // The socket's backlog of 50 completes connections that are never accepted or answered, so
        // only the read timeout, lowered to 500 ms, ends the request with -1; finally restores the
        // static value for later tests.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("profile.url", "http://127.0.0.1:" + silent.getLocalPort());
            NetworkConfig.readTimeoutMs = 500;
            assertEquals(-1, run(1, null, null));
        } finally {
            NetworkConfig.readTimeoutMs = readTimeout;
        }
    }
}
