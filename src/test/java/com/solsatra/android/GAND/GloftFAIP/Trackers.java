/*
 * Test helpers that aim the tracker's time and config addresses at a local TrackingServer, build
 * an activity and give the device an id, then create the GlotTrackingManager singleton. reset
 * nulls the static singletons and config state of the tracker, session and config classes, so each
 * test starts from nothing. prepare calls reset first, so whatever an earlier test left is cleared
 * before this server's addresses are set.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.provider.Settings;
import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.config.SessionManager;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import stubs.TrackingServer;

/** Starts a tracker against the tracking stand-in, and clears the tracker's statics around a test. */
class Trackers {
    static final String APP_ID = "GloftFAIP:1:3.1.1:android:googleplay";

    /** Gives the device its vendor id (ANDROID_ID, which Robolectric leaves empty) and points the tracker at the server. */
    static void prepare(TrackingServer server) throws Exception {
        // Clearing first drops the singletons and properties of any earlier test before the new
        // addresses go in.
        reset();
        System.setProperty("tracking.time.url", server.base());
        System.setProperty("tracking.config.url", server.base() + "/config/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
    }

    static GlotTrackingManager start(TrackingServer server, String descriptor) throws Exception {
        prepare(server);
        // reset has nulled the static instance field, so this call finds no tracker from an
        // earlier test there.
        return GlotTrackingManager.getInstance(APP_ID, "FAIP", null, descriptor, "eur");
    }

    static void reset() throws Exception {
        set(GlotTrackingManager.class, "instance", null);
        set(SessionManager.class, "instance", null);
        set(SessionManager.class, "bridge", null);
        set(HestiaConfigManager.class, "deactivatedEvents", null);
        set(HestiaConfigManager.class, "jsonConfig", "");
        set(HestiaConfigManager.class, "tracker", null);
        // Puts the sender's package limit back to the network config's per-message maximum,
        // undoing any change a test made to this static.
        EventSender.networkPackagesLimit = NetworkConfig.maxEventsPerMessage;
        System.clearProperty("tracking.time.url");
        System.clearProperty("tracking.config.url");
    }

    /**
     * Writes a static field by reflection; setAccessible reaches private fields, and the null
     * receiver means an instance field would throw NullPointerException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
