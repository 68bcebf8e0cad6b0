/*
 * Tests the GamePermission screen: how it asks for permissions, explains a denial in the game's
 * language, asks again, picks its language, filters what to ask, and relaunches Start when the
 * game is not running. Most tests start a CountingGame first, and restore puts back the default
 * locale and camera level and destroys that game. answer feeds a system result for SEND_SMS into
 * the screen's pending request. dialogText drains the main looper before it reads the latest
 * dialog's message.
 */
package com.solsatra.android.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;
import app.connection.Connector;
import app.game.GameActivityTest;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GamePermissionTest {
    static final String SMS = Manifest.permission.SEND_SMS;
    /**
     * The default locale is process-wide and tests change it, so it is captured here and put back
     * in restore.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Locale locale = Locale.getDefault();

    ActivityController<GameActivityTest.CountingGame> game;

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Back to 1 because one test lowers this static to 0.
        AppUtils.cameraPermissionLevel = 1;
        if (game != null) {
            game.destroy(); // its poll timer posts to the main looper until then, into later tests too
        }
    }

    ActivityController<GameActivityTest.CountingGame> startGame() {
        // Kept in the field so restore can destroy it.
        return game = Robolectric.buildActivity(GameActivityTest.CountingGame.class).setup();
    }

    GamePermission ask(String... permissions) {
        // Each call builds a new screen from an intent whose permission extra holds the asked
        // permissions.
        return Robolectric.buildActivity(GamePermission.class,
                new Intent(app, GamePermission.class).putExtra("permission", permissions)).setup().get();
    }

    /** The system's answer to the screen's last request. */
    static void answer(GamePermission screen, int result) {
        // Takes the next pending request, so each answer consumes one; with none pending the call
        // yields null and .intent throws.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The result always names SEND_SMS alone, whatever was asked.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {SMS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    String dialogText() {
        // Idling first lets a dialog posted in reply to the result appear; null means no dialog
        // was shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void smsConnectionAsksExplainsInFrenchAndEndsOkOnceGranted() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        Activity game = startGame().get();
        Connector.open("sms://5550100");
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Skips any other started activities until the GamePermission intent; if none comes,
        // intent turns null and the loop throws.
        while (!intent.getComponent().getClassName().equals(GamePermission.class.getName())) {
            intent = shadowOf(game).getNextStartedActivity(); // after the integrity warning
        }
        GamePermission screen = Robolectric.buildActivity(GamePermission.class, intent).setup().get();
        assertEquals(1, GamePermission.languageIndex);
        assertArrayEquals(new String[] {SMS}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // With the rationale flag on, a denial shows the explanation dialog; the denied-for-good
        // test leaves it off and gets no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SMS, true);
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("Autorisez l'envoi de SMS pour pouvoir acheter des objets par SMS.", dialogText());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Réessayer", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking retry and idling sends a new request, which the assertion below finds as the
        // last one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {SMS}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Granted in the shadow before the answer, so the real permission state agrees with the
        // granted result.
        shadowOf(app).grantPermissions(SMS);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(AppUtils.smsGranted);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void languageIsTheSavedGameOneElseTheDeviceOneElseEnglish() {
        startGame();
        // Each case is language, country, expected code: zh_TW gives CN, zh_CN gives SC, and the
        // unknown xx falls back to EN.
        String[][] cases = {{"ko", "KR", "KR"}, {"zh", "TW", "CN"}, {"zh", "CN", "SC"}, {"pt", "BR", "BR"}, {"pt", "PT", "PT"},
                {"es", "MX", "SP"}, {"xx", "", "EN"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            ask(SMS);
            assertEquals(c[0] + "_" + c[1], c[2], GamePermission.languageCodes[GamePermission.languageIndex]);
        }
        // The saved game language wins over the device locale still set from the last case, xx,
        // and "zt" maps to CN.
        AppUtils.savePreference("save_game_language", "zt", app.getPackageName());
        ask(SMS);
        assertEquals("CN", GamePermission.languageCodes[GamePermission.languageIndex]);
    }

    @Test
    public void onlyUngrantedPermissionsAboveTheirLevelAreAsked() {
        startGame();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppUtils.cameraPermissionLevel = 0;
        GamePermission screen = ask(SMS);
        // With the camera level at 0 and GET_ACCOUNTS granted, only SMS survives the filter at
        // level 0 from the four.
        assertArrayEquals(new String[] {SMS}, screen.filterUngrantedPermissions(new String[] {Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS, SMS, Manifest.permission.READ_CONTACTS}, 0));
        // A list that filters down to nothing gives null, not an empty array.
        assertNull(screen.filterUngrantedPermissions(new String[] {Manifest.permission.CAMERA}, 0));
        assertNull(screen.filterUngrantedPermissions(new String[] {SMS}, 1));
    }

    @Test
    public void deniedForGoodIsAskedAgainWithoutExplanation() {
        startGame();
        GamePermission screen = ask(SMS);
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertNull("no rationale: denied for good", dialogText());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // After a denial for good the screen stays open behind the new request instead of
        // finishing.
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void withoutTheGameRunningItRelaunchesStart() {
        // With started false the screen treats the game as not running, starts the package's Start
        // activity with StartFromOutMem "Yes" and finishes.
        AppUtils.started = false;
        GamePermission screen = ask(SMS);
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Start", start.getComponent().getClassName());
        assertEquals("Yes", start.getStringExtra("StartFromOutMem"));
        assertTrue(screen.isFinishing());
    }
}
