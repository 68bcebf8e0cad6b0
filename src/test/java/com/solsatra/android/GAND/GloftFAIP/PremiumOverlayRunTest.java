/*
 * Runs the premium overlay end to end on the real game. The options menu's second item opens
 * IGPFreemiumActivity. The test then drives its WebView client by hand, calling onPageStarted,
 * onPageFinished and shouldOverrideUrlLoading as a real page load would. FreemiumController's
 * running flag and GameActivity.overlayState track the overlay: 1 while it is shown, 0 after
 * close:. The png helper draws each dialog's window over the game view into a file.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebViewClient;
import app.game.GameActivity;
import com.solsatra.freemium.FreemiumController;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The premium overlay's run: the game (GloftFAIP, built directly behind the licence check) opens
 * it from its options menu; the page address, the loading message, each kind of link handed to the
 * web client with the intent it starts, the close, and the loading message on devices of other languages are printed; the screens go to
 * target/premium/*.png. The device has an ANDROID_ID and a browser for https. The address's data
 * is empty: the app's AES key is hidden (a placeholder that AES refuses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PremiumOverlayRunTest {
    @Test
    public void gameMenuOpensTheOverlayWhoseLinksGoToTheirOpenersAndCloseEndsIt() throws Exception {
        ActivityController<GloftFAIP> control = GameControllerTest.startGame();
        GloftFAIP game = control.get();
        // The ANDROID_ID and a browser that matches https VIEW intents are registered before the
        // overlay opens.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser activity is added before its intent filter, which needs the activity to be
        // known to the package manager.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, web);

        Canvas frames = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        // Three drawn frames, 50 ms apart, advance the game past its start before the menu is
        // used.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            GloftFAIP.controller.getView().draw(frames);
        }
        System.out.println("[run] game menu: Premium");
        // Item 1 is Premium; clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(game).clickMenuItem(1));
        IGPFreemiumActivity overlay = IGPFreemiumActivity.instance;
        assertTrue(overlay.isShowing() && FreemiumController.isRunning());
        assertEquals(1, GameActivity.overlayState);
        String page = shadowOf(overlay.webView).getLastLoadedUrl();
        System.out.println("[run] the overlay's WebView loads " + page);
        // Only the prefix and suffix are fixed; the data part in between is not checked.
        assertTrue(page, page.startsWith("https://igp.portal.example/redir/premium/hdpremium.php?data=") && page.endsWith("&enc=1"));
        png(GloftFAIP.controller.getView(), overlay, "01-overlay");

        WebViewClient client = shadowOf(overlay.webView).getWebViewClient();
        client.onPageStarted(overlay.webView, page, null);
        // onPageStarted shows a ProgressDialog, fetched as the latest dialog; onPageFinished must
        // hide it.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        System.out.println("[run] page started: loading message \"" + shadowOf(loading).getMessage() + "\"");
        assertTrue(loading.isShowing());
        png(null, loading, "02-loading");
        client.onPageFinished(overlay.webView, page);
        assertFalse("page finished: the message is gone", loading.isShowing());

        // Each pair is a link and the address its started intent must carry, or null when the link
        // must load inside the overlay. Store schemes become web addresses, an outside https link
        // goes to the browser unchanged, and a link on the overlay's own host returns false.
        String[][] links = {
                {"market://details?id=org.game", "https://play.google.com/store/apps/details?id=org.game"},
                {"amzn://www.amazon.com/gp/mas/dl/android?p=org.game", "http://www.amazon.com/gp/mas/dl/android?p=org.game"},
                {"tstore://0000123", "http://tsto.re/0000123"},
                {"https://news.example/game", "https://news.example/game"},
                {"https://igp.portal.example/redir/premium/next.php", null}};
        for (String[] link : links) {
            boolean taken = client.shouldOverrideUrlLoading(overlay.webView, link[0]);
            // getNextStartedActivity consumes the start, so each link sees only its own intent.
            Intent started = shadowOf(game).getNextStartedActivity();
            System.out.println("[run] link " + link[0] + " -> " + (taken ? "started " + started.getAction() + " " + started.getDataString() : "loads in the overlay"));
            assertEquals(link[1], started == null ? null : started.getDataString());
            assertEquals(link[1] != null, taken);
        }

        // close: is taken: it hides the overlay, stops FreemiumController, sets overlayState to 0
        // and drops the WebView.
        assertTrue(client.shouldOverrideUrlLoading(overlay.webView, "close:"));
        System.out.println("[run] link close: -> overlay showing " + overlay.isShowing() + ", overlayState " + GameActivity.overlayState);
        assertFalse(overlay.isShowing() || FreemiumController.isRunning());
        assertEquals(0, GameActivity.overlayState);
        assertNull(overlay.webView);

        // devices whose language code is not the game's own (es is sp, ja jp, zh in China sc), and two that are
        Locale before = Locale.getDefault();
        // Each locale is paired with the string resource its loading message must equal, looked up
        // by name at run time.
        Object[][] devices = {{Locale.forLanguageTag("es-ES"), "freemium_loading_sp"}, {Locale.JAPAN, "freemium_loading_jp"},
                {Locale.CHINA, "freemium_loading_cn"}, {Locale.FRANCE, "freemium_loading_fr"}, {Locale.GERMANY, "freemium_loading_de"}};
        try {
            for (Object[] device : devices) {
                Locale.setDefault((Locale) device[0]);
                // Each locale reopens the overlay as a new instance, whose onPageStarted uses the
                // current default locale; close: ends it before the next one.
                assertTrue(shadowOf(game).clickMenuItem(1));
                overlay = IGPFreemiumActivity.instance;
                shadowOf(overlay.webView).getWebViewClient().onPageStarted(overlay.webView, page, null);
                CharSequence message = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
                System.out.println("[run] " + device[0] + ": loading message \"" + message + "\"");
                assertEquals(game.getString(game.getResources().getIdentifier((String) device[1], "string", game.getPackageName())), message.toString());
                shadowOf(overlay.webView).getWebViewClient().shouldOverrideUrlLoading(overlay.webView, "close:");
            }
        } finally {
            Locale.setDefault(before);
        }
        // Paused, stopped and destroyed, so the game's poll timer stops posting to the main
        // looper.
        control.pause().stop().destroy();
    }

    /** The dialog's window drawn over the view under it, if any. */
    private static void png(View under, Dialog dialog, String name) throws Exception {
        // Idling first lets the dialog's window lay out. The bitmap is at least 1x1 because
        // createBitmap refuses a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view under the dialog, when given, is drawn first so the window lands on top; the
        // loading dialog is drawn alone.
        if (under != null) {
            under.draw(canvas);
        }
        root.draw(canvas);
        new File("target/premium").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/premium/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] -> target/premium/" + name + ".png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
