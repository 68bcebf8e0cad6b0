/*
 * Checks the app's integrity guard under Robolectric. Setting up a game makes the guard start the
 * warning activity, whose OK leads to the activity that clears all tasks. The warning text follows
 * the saved game language once a check has passed, and the device locale otherwise.
 * ApkFileReader's checksum of an APK entry equals the zip entry's CRC, and is -1 for a missing
 * one. A background check thread starts the activities, so nextStarted polls the main looper. Each
 * test first clears the guard's singleton.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import app.game.GameActivityTest;
import com.solsatra.android.wrapper.ApkFileReader;
import com.solsatra.android.wrapper.AppUtils;
import java.util.Locale;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntegrityGuardTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newGuard() {
        // Clearing the static singleton makes getInstance build a new guard, so no test sees
        // another test's tamper result.
        ReflectionHelpers.setStaticField(IntegrityGuard.class, "instance", null);
    }

    /** The next activity that the app starts, waiting for the check's thread. */
    Intent nextStarted() throws InterruptedException {
        // Up to 600 tries 50 ms apart, about 30 s. Idling the main looper runs what the check
        // thread posted before the next start is read.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void resumeWarnsOfThePackageAndOkEndsTheApp() throws Exception {
        // Setting up a game activity starts the check; here the package is found tampered, and the
        // warning is the first activity started.
        ActivityController<GameActivityTest.CountingGame> game = Robolectric.buildActivity(GameActivityTest.CountingGame.class).setup();
        Intent warning = nextStarted();
        assertEquals(ActivityMessage.class.getName(), warning.getComponent().getClassName());
        // The message extra must be the app string with that resource id.
        assertEquals(app.getString(0x7f0803f0), warning.getStringExtra("warning_message"));
        assertTrue(IntegrityGuard.getInstance().isTampered());

        // Built with the warning intent, ActivityMessage shows its dialog. The positive button
        // finishes it and starts ActivityClearAllTasks, which finishes as soon as it is set up.
        ActivityMessage message = Robolectric.buildActivity(ActivityMessage.class, warning).setup().get();
        ActivityMessage.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent clear = nextStarted();
        assertTrue(message.isFinishing());
        assertEquals(ActivityClearAllTasks.class.getName(), clear.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ActivityClearAllTasks.class, clear).setup().get().isFinishing());
        game.destroy(); // its poll timer posts to the main looper until then, into later tests too
    }

    String warningFor(Locale locale) throws InterruptedException {
        // Sets the default locale and reads the message the new warning intent carries; the caller
        // restores the locale.
        Locale.setDefault(locale);
        IntegrityGuard.getInstance().showWarning();
        return nextStarted().getStringExtra("warning_message");
    }

    @Test
    public void warningIsInTheSavedGameLanguageElseTheDeviceOne() throws Exception {
        // The default locale is JVM-wide, so it is restored in finally whatever the outcome.
        Locale before = Locale.getDefault();
        try {
            AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
            // Portuguese and Chinese pick their variant by country (BR vs PT, CN vs TW); an
            // unknown language falls back to English.
            assertTrue(warningFor(new Locale("pt", "BR")).startsWith("Esta cópia do jogo foi modificada e não pode ser executada. Instale o jogo novamente"));
            assertTrue(warningFor(new Locale("pt", "PT")).contains("Instale novamente"));
            assertTrue(warningFor(new Locale("zh", "CN")).startsWith("此游戏"));
            assertTrue(warningFor(new Locale("zh", "TW")).startsWith("此遊戲"));
            assertTrue(warningFor(new Locale("es", "ES")).startsWith("Esta copia del juego ha sido"));
            assertTrue(warningFor(new Locale("ja", "JP")).startsWith("このゲーム"));
            assertTrue(warningFor(new Locale("xx")).startsWith("This copy"));

            // A saved game language alone is not used: until tz_param is stored, the German device
            // locale still wins, and after it French is used.
            AppUtils.savePreference("save_game_language", "fr", app.getPackageName());
            assertTrue("no passed check yet", warningFor(Locale.GERMANY).startsWith("Diese Kopie"));
            AppUtils.savePreference("tz_param", "yes", app.getPackageName());
            assertTrue(warningFor(Locale.GERMANY).startsWith("Cette copie"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void checksumIsTheEntryCrcAndNeverZeroWhenMissing() throws Exception {
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        ApkFileReader reader = ApkFileReader.getInstance();
        try (ZipFile apk = new ZipFile(reader.getApkPath())) {
            assertEquals(apk.getEntry("AndroidManifest.xml").getCrc(), reader.getFileChecksum("AndroidManifest.xml"));
        }
        // A missing entry gives -1, not 0, because 0 can be a real CRC.
        assertEquals(-1, reader.getFileChecksum("classes.dex"));
    }
}
