/*
 * Tests the licence screen SolsatraDRM against a local LicenseServer stub, whose address is passed
 * in the license.url system property. Launching Start leads to the screen. A refused licence shows
 * an error and leaves the game unapproved, and an unreachable server shows a connection error. A
 * stored licence without the server's signature is not valid. Each test starts a fresh server and
 * clears GameActivity.licenseApproved.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import app.game.GameActivity;
import java.security.Permission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
    /**
     * Thrown from the security manager's checkExit, so System.exit unwinds as an exception
     * carrying its status instead of ending the JVM.
     */
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    LicenseServer server;

    @Before
    public void startServer() throws Exception {
        server = new LicenseServer();
        System.setProperty("license.url", server.url());
        SolsatraDRM.started = true;
        GameActivity.licenseApproved = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the licence screen until its message shows. */
    static String licenceMessage(SolsatraDRM drm) throws InterruptedException {
        // Polls up to 600 times, 50 ms apart, idling the main looper until the message view
        // exists, because the server's reply arrives asynchronously.
        for (int i = 0; i < 600 && drm.findViewById(R$id.txMessageLicense) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ((TextView) drm.findViewById(R$id.txMessageLicense)).getText().toString();
    }

    @Test
    public void launcherOpensTheLicenceScreenWhoseRefusalShowsAndBackEndsTheApp() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Start finishes itself at once and hands over to SolsatraDRM as the next started
        // activity.
        assertTrue(Robolectric.buildActivity(Start.class, launch).create().get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SolsatraDRM.class.getName(), next.getComponent().getClassName());
        SolsatraDRM drm = Robolectric.buildActivity(SolsatraDRM.class, next).setup().get();
        // The stub refuses the licence, and the message carries error 2.
        assertTrue(licenceMessage(drm).contains("No valid licence"));
        assertTrue(licenceMessage(drm).contains("(error 2)"));
        assertFalse(GameActivity.licenseApproved);
        // A refusal is followed by no further activity start.
        assertNull("nothing is started past the licence", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Every permission is allowed, so only exit is intercepted. The manager is removed in
        // finally so that later tests can exit normally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            // Back on the refusal screen calls System.exit, caught here as Exit with status 0.
            drm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            throw new AssertionError("Back did not end the app");
        } catch (Exit e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void unreachableLicenceServerShowsTheConnectionMessage() throws Exception {
        // Stopping the server first leaves the address unreachable, which gives error 1.
        server.stop();
        SolsatraDRM drm = Robolectric.buildActivity(SolsatraDRM.class).setup().get();
        assertTrue(licenceMessage(drm).contains("can't be reached (error 1)"));
    }

    @Test
    public void storedLicenceNeedsTheLicenceServersSignature() {
        // Built without lifecycle calls; the activity only serves as context for LicenseManager.
        SolsatraDRM drm = Robolectric.buildActivity(SolsatraDRM.class).get();
        LicenseManager.productId = "GloftFAIP";
        LicenseManager licence = new LicenseManager(drm);
        // Stores both identities the manager expects but a signature the server never issued, so
        // isLicenseValid can fail only on the signature.
        licence.getSharedPreferences().edit()
                .putString(licence.getString(2131231578), licence.getFirstIdentity())
                .putString(licence.getString(2131231583), licence.getSecondIdentity())
                .putString(licence.getString(2131231593), Base64Codec.encode(new byte[256]))
                .commit();
        assertFalse(licence.isLicenseValid());
    }
}
