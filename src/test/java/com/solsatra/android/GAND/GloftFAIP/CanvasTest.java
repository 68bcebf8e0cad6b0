package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import app.canvas.FrameHook;
import app.canvas.GameCanvas;
import app.canvas.Graphics;
import app.canvas.Screen;
import app.canvas.ScreenManager;
import app.game.GameActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    public static class TestActivity extends GameActivity {
        public void startGame() {
        }

        protected void pauseGame() {
        }

        public void resetGame(boolean unconditional) {
        }
    }

    static class TestScreen extends Screen {
        int width;
        int keys;

        public void onPointerMove(int w, int h) {
            width = w;
        }

        public boolean onKeyEvent(KeyEvent event) {
            keys++;
            return true;
        }
    }

    /** Draws through GLLib's graphics, which GameCanvas binds to the back buffer by reflection. */
    static class TestCanvas extends GameCanvas {
        protected void renderFrame(Graphics g) {
            GLLib.graphics.setColor(0xFF0000);
            GLLib.fillRect(GLLib.graphics, 0, 0, 10, 10, true);
        }
    }

    private final GameActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

    @After
    public void tearDown() {
        GameCanvas.useGLLib = false;
        GameActivity.alwaysRender = false;
        FrameHook.task = null;
    }

    @Test
    public void screenIsShownAndItsViewForwardsSizeAndKeys() {
        ScreenManager manager = ScreenManager.attach(activity);
        boolean[] ran = {false};
        manager.runWhenReady(() -> ran[0] = true);
        TestScreen screen = new TestScreen();
        manager.setScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenManager.ready);
        assertSame(screen.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(ran[0]);
        screen.getView().layout(0, 0, 320, 200);
        assertEquals(320, screen.width);
        screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(1, screen.keys);
    }

    @Test
    public void canvasFrameIsDrawnThroughGLLibAndRunsTheFrameHook() {
        GameCanvas.useGLLib = true;
        GameActivity.alwaysRender = true;
        int[] frames = {0};
        FrameHook.task = () -> frames[0]++;
        TestCanvas canvas = new TestCanvas();
        Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.getView().draw(new Canvas(screen));
        assertEquals(1, frames[0]);
        assertEquals(0xFFFF0000, screen.getPixel(5, 5));
        assertEquals(canvas.getWidth(), GLLib.getScreenWidth());
    }
}
