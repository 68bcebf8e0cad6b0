package com.solsatra.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;
import app.game.GameActivityTest;
import java.net.URL;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IgpConfigTest {
    static final String template = "https://promo.example/?g=#GAME#&c=#COUNTRY#&l=#LANG#&v=#VERSION#&d=#DEVICE#&f=#FIRMWARE#"
            + "&i=#IGP_VERSION#&n=#LINE_NUMBER#&o=#CARRIER#&h=#HDIDFV#";

    final Locale locale = Locale.getDefault();
    final String loadingUrl = IgpConfig.hdLoadingUrl;
    ActivityController<GameActivityTest.CountingGame> game;

    @After
    public void noTracking() {
        Locale.setDefault(locale);
        WindowOffsets.trackingMode = 0;
        WindowOffsets.carrier = "";
        IgpConfig.hdLoadingUrl = loadingUrl; // a game started in tracking mode gave it the tracking template
        if (!game.get().isDestroyed()) {
            game.destroy(); // its poll timer posts to the main looper until then, into later tests too
        }
    }

    @Test
    public void gameStartFillsEveryPlaceholderAndDropsSpaces() {
        Locale.setDefault(Locale.FRANCE);
        WindowOffsets.carrier = "Some Carrier";
        game = Robolectric.buildActivity(GameActivityTest.CountingGame.class).setup();
        String device = (Build.MANUFACTURER + "_" + Build.MODEL).replace(" ", "");
        String filled = "https://promo.example/?g=GloftFAIP&c=FR&l=fr&v=3.1.1&d=" + device + "&f=" + Build.VERSION.RELEASE
                + "&i=2.3&n=&o=SomeCarrier&h=";
        assertEquals(filled + "#HDIDFV#", IgpConfig.buildUrl(template));
    }

    /** Without tracking, the loading address sends its whole query, up to the enc flag. */
    @Test
    public void loadingAddressWithoutTrackingSendsItsWholeQuery() throws Exception {
        game = Robolectric.buildActivity(GameActivityTest.CountingGame.class).setup();
        URL url = new URL(IgpConfig.buildUrl(IgpConfig.hdLoadingUrl));
        assertEquals(null, url.getRef());
        assertTrue(url.getQuery(), url.getQuery().contains("&g_ver=3.1.1&line_number=") && url.getQuery().endsWith("&enc=1"));
    }

    @Test
    public void trackingModeAddsTheDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        WindowOffsets.trackingMode = 1;
        game = Robolectric.buildActivity(GameActivityTest.CountingGame.class).setup();
        assertEquals("a1b2|#GOOGLE_ADID#", IgpConfig.buildUrl("#HDIDFV#|#GOOGLE_ADID#"));
        game.get().finish();
        game.destroy(); // with a device id the game also started the clock check: it ends with the game
    }
}
