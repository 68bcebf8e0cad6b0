package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.canvas.Graphics;
import app.canvas.Image;
import com.solsatra.android.wrapper.AppUtils;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The placeholder sprites of the game's pack: 32 x 32 triangles filling the top-left half, drawn above and left of x, y. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
    private byte[] data;
    private Image image;
    private Graphics g;

    @Before
    public void setUp() {
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        GLLib.openPack("/0");
        data = GLLib.loadPackData(5);
        image = Image.createBlank(100, 100);
        g = image.getGraphics();
    }

    private Sprite load(byte[] bytes) {
        Sprite sprite = new Sprite();
        sprite.loadSprite(bytes, 0);
        return sprite;
    }

    private int pixel(int x, int y) {
        return image.mBitmap.getPixel(x, y);
    }

    @Test
    public void loadsFramesAndAnimations() {
        Sprite sprite = load(data);
        assertEquals(3, sprite.getFrameCount());
        assertEquals(18, sprite.getPaletteSize());
        assertEquals(3, sprite.getPaletteIndex(0));
        assertEquals(2, sprite.getModulePixel(0, 2));
        assertEquals(4, sprite.getFrameModuleIndex(0, 2));
    }

    @Test
    public void truncatedDataIsReportedAndKeepsTheTablesBeforeTheCut() {
        Sprite sprite = load(Arrays.copyOf(data, data.length / 2));
        assertEquals(3, sprite.getFrameCount());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GLLib")) {
            reported |= item.msg.contains("error while loading sprite");
        }
        assertTrue(reported);
    }

    @Test
    public void boundsOfFramesAndAnimations() {
        Sprite sprite = load(data);
        int[] box = new int[4];
        sprite.computeBounds(box, 0, 1, 100, 100, 0);
        assertArrayEquals(new int[] {84, 68, 116, 100}, box);
        sprite.computeBounds(box, 0, 1, 100, 100, 2);
        assertArrayEquals(new int[] {84, 100, 116, 132}, box);
        sprite.computeTransformedBounds(box, 0, 100, 100, 4, false, false);
        assertArrayEquals(new int[] {100, 84, 132, 116}, box);
    }

    @Test
    public void flipsAndClipMoveThePixels() {
        Sprite sprite = load(data);
        sprite.drawLayer(g, 0, 40, 40, 0);
        assertNotEquals(0, pixel(26, 10));
        assertEquals(0, pixel(54, 38));
        sprite.drawLayer(g, 0, 90, 40, 1);
        assertNotEquals(0, pixel(88, 10));
        assertEquals(0, pixel(60, 10));
        g.setClip(0, 50, 100, 50);
        sprite.drawLayer(g, 0, 40, 60, 2);
        assertNotEquals(0, pixel(26, 90));
        assertEquals(0, pixel(54, 62));
        g.setClip(0, 80, 100, 20);
        sprite.drawLayer(g, 0, 90, 90, 0);
        assertEquals(0, pixel(76, 60));
        assertNotEquals(0, pixel(76, 82));
    }

    @Test
    public void paletteSwitchChangesTheColour() {
        Sprite sprite = load(data);
        sprite.drawLayer(g, 0, 40, 40, 0);
        sprite.setCurrentPalette(0, 1);
        sprite.drawLayer(g, 0, 90, 40, 0);
        assertEquals(1, sprite.getCurrentPalette(0));
        assertNotEquals(pixel(26, 10), pixel(76, 10));
        sprite.setCurrentPalette(0, 7);
        assertEquals(1, sprite.getCurrentPalette(0));
    }

    @Test
    public void textWrapsAtTheWidthAsked() {
        Sprite font = load(GLLib.loadPackData(177));
        font.loadSequences((short[]) GLLib.loadPackArray(178));
        String text = "The quick brown fox jumps over the lazy dog.";
        short[] lines = font.wrapText(text, 150, 0, false);
        assertTrue(lines[0] > 1);
        int chars = 0;
        for (int line = 0; line < lines[0]; line++) {
            assertTrue(Sprite.getFrameWord(lines, line) <= 150);
            chars += Sprite.getFrameShort(lines, line);
        }
        assertTrue(chars >= text.length() - lines[0]);
        font.wrapText("Supercalifragilisticexpialidocious", 60, 0, false);
        assertTrue(Sprite.getFrameWord(font.wrapText("Supercalifragilisticexpialidocious", 60, 0, false), 0) <= 60);
    }
}
