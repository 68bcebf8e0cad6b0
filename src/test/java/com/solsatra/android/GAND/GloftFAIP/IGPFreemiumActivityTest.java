/*
 * Opens the freemium overlay through FreemiumController.setPending on a CountingGame activity and
 * checks IGPFreemiumActivity in three ways. It checks the address its WebView loads, which carries
 * an AES-encrypted query of app and device values. It also checks the script bridge registered as
 * Android, and how dismissDialog replaces the overlay. JUnit builds a new test object for each
 * test, so each test has its own activity, which is destroyed afterwards.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import app.game.GameActivity;
import app.game.GameActivityTest.CountingGame;
import com.solsatra.android.wrapper.AesHelper;
import com.solsatra.freemium.FreemiumController;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IGPFreemiumActivityTest {
    private final ActivityController<CountingGame> control = Robolectric.buildActivity(CountingGame.class).setup();
    private final CountingGame game = control.get();

    @After
    public void destroyGame() {
        control.destroy(); // its poll timer posts to the main looper until then, into later tests too
    }

    /** A device has an ANDROID_ID; Robolectric's has none until one is set. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @Test
    public void overlayLoadsThePageAddressBuiltFromTheAppValuesAndSpeaksItsLanguage() {
        // The app's AES key is hidden (a placeholder that AES refuses, so the data is empty): an own
        // key lets the test read the query back.
        String hiddenKey = ReflectionHelpers.getStaticField(AesHelper.class, "key");
        // The key field holds Base64 text; "an own test key!" is 16 bytes, the size of an AES-128
        // key.
        ReflectionHelpers.setStaticField(AesHelper.class, "key", Base64Codec.encode("an own test key!".getBytes()));
        try {
            // Index 2 is what gives lg=FR in the query and the French loading text below.
            FreemiumController.setPending(2, false);
            IGPFreemiumActivity overlay = IGPFreemiumActivity.instance;
            assertTrue(overlay.isShowing());
            assertTrue(FreemiumController.isRunning());
            // GameActivity.overlayState becomes 1 once the overlay is up.
            assertEquals(1, GameActivity.overlayState);
            String page = shadowOf(overlay.webView).getLastLoadedUrl();
            String prefix = "https://igp.portal.example/redir/premium/hdpremium.php?data=";
            assertTrue(page, page.startsWith(prefix) && page.endsWith("&enc=1"));
            // The data between the prefix and &enc=1 is the encrypted query; trim removes the
            // whitespace left around the decrypted text.
            String query = AesHelper.decrypt(page.substring(prefix.length(), page.length() - "&enc=1".length())).trim();
            // udid and androidid are empty, while hdidfv carries the ANDROID_ID set in deviceId.
            assertTrue(query, query.startsWith("from=FAIP&country=" + Locale.getDefault().getCountry()
                    + "&lg=FR&udid=&hdidfv=a1b2c3d4&androidid=&d="));
            assertTrue(query, query.contains("&game_ver=3.1.1&os=android&igp_rev=1006&conn="));
            // The width and height are those of the default display.
            assertTrue(query, query.endsWith("&width=" + game.getWindowManager().getDefaultDisplay().getWidth()
                    + "&height=" + game.getWindowManager().getDefaultDisplay().getHeight()));
            overlay.showLoadingMessage();
            // The loading text goes to the static ProgressDialogShowTask.progress dialog.
            assertEquals("Chargement…", shadowOf(ProgressDialogShowTask.progress).getMessage().toString());
        } finally {
            // Restored in finally, so later tests get the app's key even after a failed assertion.
            ReflectionHelpers.setStaticField(AesHelper.class, "key", hiddenKey);
        }
    }

    @Test
    public void pageScriptClosesTheOverlayThroughItsBridge() {
        FreemiumController.setPending(0, false);
        IGPFreemiumActivity overlay = IGPFreemiumActivity.instance;
        ((ViewContainer) shadowOf(overlay.webView).getJavascriptInterface("Android")).close();
        assertFalse(overlay.isShowing());
    }

    @Test
    public void dismissDialogShowsTheOverlayAgainWithTheSameValues() {
        FreemiumController.setPending(3, false);
        IGPFreemiumActivity first = IGPFreemiumActivity.instance;
        // dismissDialog hides the first overlay and shows a new instance with the same language
        // index, 3, and with overlayState still 1.
        FreemiumController.dismissDialog();
        assertFalse(first.isShowing());
        assertNotSame(first, IGPFreemiumActivity.instance);
        assertTrue(IGPFreemiumActivity.instance.isShowing());
        assertEquals(3, IGPFreemiumActivity.langIndex);
        assertEquals(1, GameActivity.overlayState);
    }
}
