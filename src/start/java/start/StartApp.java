package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.solsatra.android.GAND.GloftFAIP.RealSleepClock;
import stubs.LicenseServer;

/**
 * The start of the app, as a device does it: the launcher intent (MAIN/LAUNCHER), with the string
 * extras of -Dstart.extras=key=value,... Each activity that it starts is followed; each screen's
 * activity and texts are printed and drawn to target/start/NN-Activity.png. At the end, Back is
 * pressed on each open screen from the last down, until one stays open or the app ends; a screen that
 * finishes is ended as a device does (close). The licence server is the stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// sleeps off the UI thread take real time, as on a device (the platform check waits 50 s and more)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = RealSleepClock.class)
public class StartApp {
    static class AppExit extends SecurityException {
        AppExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    int screen;
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();

    @Test
    public void start() throws Exception {
        LicenseServer licenseServer = new LicenseServer();
        System.setProperty("license.url", licenseServer.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new AppExit(status);
            }
        });
        try {
            for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                // the activities share one record of the starts for a result
                ShadowActivity starts = opened.isEmpty() ? null : shadowOf(opened.get(opened.size() - 1).get());
                ShadowActivity.IntentForResult forResult = starts == null ? null : starts.peekNextStartedActivityForResult();
                Integer requestCode = null;
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    starts.getNextStartedActivityForResult();
                    // an activity's startActivity records request -1: no result is asked for
                    requestCode = forResult.requestCode >= 0 ? forResult.requestCode : null;
                }
                requestCodes.add(requestCode);
                System.out.println("Start " + intent + (requestCode != null ? " for request " + requestCode : ""));
                // a device gives the shown window its focus
                opened.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
                show(opened.get(opened.size() - 1).get());
            }
            for (int i = opened.size() - 1; i >= 0; i--) {
                Activity activity = opened.get(i).get();
                if (activity.isFinishing()) {
                    continue;
                }
                System.out.println("Back on " + activity.getLocalClassName());
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle();
                System.out.println(activity.isFinishing() ? "The activity finished." : "The activity is still open.");
                if (!activity.isFinishing()) {
                    break;
                }
                close(i);
            }
        } catch (AppExit e) {
            System.out.println("The app ended: " + e.getMessage());
        } finally {
            System.setSecurityManager(null);
            licenseServer.stop();
        }
    }

    /**
     * Ends a finished screen as a device does: it pauses, its result goes to the open screen under it if that
     * screen opened it for a result, and it is destroyed; a screen that finished on the result ends the same way.
     */
    void close(int index) {
        ActivityController<? extends Activity> controller = opened.get(index);
        controller.pause();
        int under = index - 1;
        while (under >= 0 && opened.get(under).get().isFinishing()) {
            under--;
        }
        Activity opener = under >= 0 ? opened.get(under).get() : null;
        if (opener != null && requestCodes.get(index) != null) {
            System.out.println("  result of request " + requestCodes.get(index) + " to " + opener.getLocalClassName());
            // the screen's intent is the one its opener started
            shadowOf(opener).receiveResult(controller.get().getIntent(), shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        }
        controller.stop().destroy();
        if (opener != null && opener.isFinishing()) {
            System.out.println(opener.getLocalClassName() + " finished.");
            close(under);
        }
    }

    /** Runs the UI thread's queue for three seconds, while the app's threads work. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    void show(Activity activity) throws Exception {
        settle();
        screen++;
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        draw(activity.getWindow().getDecorView(), String.format("%02d-%s", screen, name));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
                draw(dialog.getWindow().getDecorView(), String.format("%02d-%s-dialog", screen, name));
            }
        }
    }

    static void draw(View root, String file) throws Exception {
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // a device draws frame after frame: the game canvas skips its first frame after focus
            root.draw(new Canvas(bitmap));
            root.draw(new Canvas(bitmap));
            new File("target/start").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start/" + file + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> target/start/" + file + ".png");
        }
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
