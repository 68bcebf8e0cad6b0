/*
 * Tests Sprite drawing into a real bitmap under Robolectric's native graphics. setUp opens pack 0
 * through GLLib, loads its entry 5 as sprite data, and makes a 100 x 100 blank image with its
 * Graphics. Most tests load that data with loadSprite and check tables, bounds, pixels and
 * palettes. Others build tiny sprites byte by byte with sprite() and bytes(), or reach the private
 * decodeModule and static fields through reflection. Tests that change static state of GLLib or
 * Sprite (effects, scale, clip sizes, caches) set it back before they end.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.canvas.Graphics;
import app.canvas.Image;
import com.solsatra.android.wrapper.AppUtils;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        // Pack 0 is opened first, so that loadPackData here and the later pack reads in the text
        // test read from it.
        GLLib.openPack("/0");
        data = GLLib.loadPackData(5);
        image = Image.createBlank(100, 100);
        g = image.getGraphics();
    }

    private Sprite load(byte[] bytes) {
        Sprite sprite = new Sprite();
        // The sprite's bytes begin at the first byte of the array.
        sprite.loadSprite(bytes, 0);
        return sprite;
    }

    /**
     * A sprite of 2 x 2 modules (one of 0 x 0 where data is null) in the given pixel format, with
     * no frames or animations and two palettes of two opaque colours: red and green, blue and
     * yellow.
     */
    private static byte[] sprite(int format, byte[]... modules) {
        // version 1503, flags 0x01000000 (pixel data follows), the modules' sizes, empty frame
        // module, frame, animation frame and animation tables, then the palettes (ARGB 8888)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xDF then 5 is 1503 low byte first (223 + 5 * 256); the module count takes two bytes
        // with the high byte 0, so it only holds up to 255 modules.
        out.writeBytes(new byte[] {(byte) 0xDF, 5, 0, 0, 0, 1, (byte) modules.length, 0});
        for (byte[] module : modules) {
            // A null module gets width and height 0 and no pixel bytes later on; any other module
            // is 2 x 2 whatever its length.
            int size = module == null ? 0 : 2;
            out.writeBytes(new byte[] {0, (byte) size, (byte) size});
        }
        out.writeBytes(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x88, (byte) 0x88, 2, 2});
        for (int colour : new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00}) {
            // Each colour is written low byte first, so 0xFFFF0000 becomes 00 00 FF FF.
            out.writeBytes(new byte[] {(byte) colour, (byte) (colour >> 8), (byte) (colour >> 16), (byte) (colour >> 24)});
        }
        // Only the low 16 bits of format are written, low byte first, so a negative format such as
        // -22976 keeps just those bits.
        out.writeBytes(new byte[] {(byte) format, (byte) (format >> 8)});
        for (byte[] module : modules) {
            int size = module == null ? 0 : module.length;
            // Each module's bytes are preceded by their length in two bytes, low first; a null
            // module has length 0.
            out.writeBytes(new byte[] {(byte) size, (byte) (size >> 8)});
            out.writeBytes(module == null ? new byte[0] : module);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 128 to 255 can be given as read, e.g. 254 is
            // stored as -2.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private int pixel(int x, int y) {
        // Reads the ARGB value straight from the image's backing bitmap; the tests treat 0 as a
        // pixel nothing was drawn on.
        return image.mBitmap.getPixel(x, y);
    }

    @Test
    public void loadsFramesAndAnimations() {
        Sprite sprite = load(data);
        // The pack's sprite has 3 frames and 18 animations; animation 0 has 3 steps, and its third
        // step shows frame 2 for a time of 4.
        assertEquals(3, sprite.getFrameCount());
        assertEquals(18, sprite.getAnimCount());
        assertEquals(3, sprite.getAnimFrameCount(0));
        assertEquals(2, sprite.getAnimFrame(0, 2));
        assertEquals(4, sprite.getAnimFrameTime(0, 2));
    }

    @Test
    public void truncatedDataIsReportedAndKeepsTheTablesBeforeTheCut() {
        // Only the first half of the bytes is kept: the frame table before the cut still gives 3
        // frames, and the failure is only logged under the GLLib tag, not thrown.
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
        // Boxes are left, top, right, bottom: at 100, 100 with flags 0 the 32 x 32 box ends at the
        // anchor, 84..116 across and 68..100 down, while flags 2 mirror it to 100..132 down.
        sprite.computeBounds(box, 0, 1, 100, 100, 0);
        assertArrayEquals(new int[] {84, 68, 116, 100}, box);
        sprite.computeBounds(box, 0, 1, 100, 100, 2);
        assertArrayEquals(new int[] {84, 100, 116, 132}, box);
        // With 4 the axes swap: the box runs 100..132 across and 84..116 down.
        sprite.computeTransformedBounds(box, 0, 100, 100, 4, false, false);
        assertArrayEquals(new int[] {100, 84, 132, 116}, box);
    }

    @Test
    public void flipsAndClipMoveThePixels() {
        Sprite sprite = load(data);
        // Unflipped at 40, 40 the triangle lies above and left: 26, 10 is drawn and 54, 38 is not;
        // with flag 1 at 90, 40 it is mirrored, so 88, 10 is drawn and 60, 10 is not.
        sprite.drawLayer(g, 0, 40, 40, 0);
        assertNotEquals(0, pixel(26, 10));
        assertEquals(0, pixel(54, 38));
        sprite.drawLayer(g, 0, 90, 40, 1);
        assertNotEquals(0, pixel(88, 10));
        assertEquals(0, pixel(60, 10));
        // With the clip starting at y 50, flag 2 draws below y 60: 26, 90 is drawn and 54, 62 is
        // not.
        g.setClip(0, 50, 100, 50);
        sprite.drawLayer(g, 0, 40, 60, 2);
        assertNotEquals(0, pixel(26, 90));
        assertEquals(0, pixel(54, 62));
        // The clip now starts at y 80, so of the sprite at 90, 90 only the part below 80 appears:
        // 76, 60 stays empty and 76, 82 is drawn.
        g.setClip(0, 80, 100, 20);
        sprite.drawLayer(g, 0, 90, 90, 0);
        assertEquals(0, pixel(76, 60));
        assertNotEquals(0, pixel(76, 82));
    }

    @Test
    public void paletteSwitchChangesTheColour() {
        Sprite sprite = load(data);
        sprite.drawLayer(g, 0, 40, 40, 0);
        // The second copy is drawn with palette 1, so the same pixel of each copy differs; a later
        // request for 7 is ignored and 1 stays current.
        sprite.setCurrentPalette(0, 1);
        sprite.drawLayer(g, 0, 90, 40, 0);
        assertEquals(1, sprite.getCurrentPalette(0));
        assertNotEquals(pixel(26, 10), pixel(76, 10));
        sprite.setCurrentPalette(0, 7);
        assertEquals(1, sprite.getCurrentPalette(0));
    }

    @Test
    public void textWrapsAtTheWidthAsked() {
        // Pack entries 177 and 178 give the font's sprite and the short array given to
        // loadSequences.
        Sprite font = load(GLLib.loadPackData(177));
        font.loadSequences((short[]) GLLib.loadPackArray(178));
        String text = "The quick brown fox jumps over the lazy dog.";
        // Element 0 of the result is the line count; for each line, getFrameWord gives a width
        // that must fit in 150 and getFrameShort gives the characters that are summed.
        short[] lines = font.wrapText(text, 150, 0, false);
        assertTrue(lines[0] > 1);
        int chars = 0;
        for (int line = 0; line < lines[0]; line++) {
            assertTrue(Sprite.getFrameWord(lines, line) <= 150);
            chars += Sprite.getFrameShort(lines, line);
        }
        // Each break may drop one character, so all lines together hold at least the text's length
        // less the line count.
        assertTrue(chars >= text.length() - lines[0]);
        font.wrapText("Supercalifragilisticexpialidocious", 60, 0, false);
        // A single word wider than 60 is still broken so that its first line fits in 60.
        assertTrue(Sprite.getFrameWord(font.wrapText("Supercalifragilisticexpialidocious", 60, 0, false), 0) <= 60);
    }

    @Test
    public void alphaModulesDecodeToPaletteIndicesInByteMode() {
        // Each module holds indices 1, 1, 0, 0 with alpha 128, 128, 64, 64 (run-length alpha: 254,
        // count, alpha, or one alpha byte a pixel).
        int[] formats = {-22976, -24281, -23978, -23198};
        byte[][] modules = {
            bytes(3, 2, 254, 2, 128, 64, 64),
            bytes(0x82, 1, 0, 0, 254, 2, 128, 64, 64),
            bytes(2, 1, 0x82, 0, 0, 254, 2, 128, 64, 64),
            bytes(128, 1, 128, 1, 64, 0, 64, 0)};
        for (int f = 0; f < formats.length; f++) {
            Sprite sprite = load(sprite(formats[f], modules[f]));
            // decodeModule is private, so it is called by reflection with the module's own bytes
            // and 0, 2, 2 and false; it leaves its indices in the static pixelBuffer, whose first
            // four bytes are checked.
            ReflectionHelpers.callInstanceMethod(sprite, "decodeModule", ClassParameter.from(int.class, 0),
                    ClassParameter.from(byte[].class, modules[f]), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 2),
                    ClassParameter.from(boolean.class, false));
            byte[] indices = ReflectionHelpers.getStaticField(Sprite.class, "pixelBuffer");
            assertArrayEquals("format " + formats[f], bytes(1, 1, 0, 0), Arrays.copyOf(indices, 4));
        }
    }

    @Test
    public void buildingModuleImagesOfAPaletteKeepsTheCurrentPalette() {
        // Module 0 is 2 x 2 and module 1 is empty; building images for palette 1 must not switch
        // the current palette 0, so the pixel at 10, 10 is 0xFF00FF00, a colour of palette 0 (red
        // and green) and not of palette 1.
        Sprite sprite = load(sprite(10225, bytes(0x84, 1), null));
        sprite.buildModuleImages(1, 0, -1, -1);
        sprite.drawModuleAt(g, 0, 10, 10, 0);
        assertEquals(0xFF00FF00, pixel(10, 10));
    }

    @Test
    public void rotatedModuleIsCentredWithBothScales() {
        Sprite sprite = load(data);
        // Effect 18, its option 3 at 45 and a vertical scale of 50 are global GLLib state, and the
        // finally puts all three back even if the draw throws.
        GLLib.enableEffect(18, false);
        GLLib.setScaleY(50);
        GLLib.effectOptions[18][3] = 45;
        try {
            // At 45 degrees the 32 x 16 module (scale 100 x 50) turns into a box of 45 x 22 around
            // its turned centre, 5 right of and 16 below its corner at 40, 50: the box starts at
            // 23, 55, and the module's image is drawn from there.
            sprite.drawModuleAt(g, 0, 40, 100, 0);
        } finally {
            GLLib.disableEffect(18, false);
            GLLib.setScaleY(100);
            GLLib.effectOptions[18][3] = 0;
        }
        // The turned box starts at y 55, so in column 24 the row above stays empty while rows 55
        // and 70 are drawn.
        assertEquals(0, pixel(24, 54));
        assertNotEquals(0, pixel(24, 55));
        assertNotEquals(0, pixel(24, 70));
    }

    @Test
    public void argbBuffersCopyBlitAndClipLines() throws Exception {
        int[] source = new int[16];
        for (int i = 0; i < source.length; i++) {
            source[i] = i + 1;
        }
        // columns 3 and 4 of rows 0 and 1: column 4 is past the source's right edge
        int[] target = new int[4];
        // Source values are i + 1, so column 3 of rows 0 and 1 gives 4 and 8; column 4 lies
        // outside the 4-wide source and leaves 0 in the target.
        Sprite.copyArea(source, 4, 4, target, 0, 2, 3, 0, 2, 2);
        assertArrayEquals(new int[] {4, 0, 8, 0}, target);
        // clipWidth and clipHeight are static and bound the ARGB routines; the finally sets both
        // back to 0.
        Sprite.clipWidth = Sprite.clipHeight = 10;
        try {
            int key = 0xFFFF00FF;
            int[] opaque = {0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000};
            // Source pixels equal to key are skipped, so the black target shows through at those
            // two places and red covers the other two.
            Sprite.blitARGB(opaque, 2, 2, 0, 0, 0, new int[] {key, 0xFFFF0000, key, 0xFFFF0000}, 2, 2, 3, 0, key);
            assertArrayEquals(new int[] {0xFF000000, 0xFFFF0000, 0xFF000000, 0xFFFF0000}, opaque);
            // From -20, 5 to 20, -15 the line is above the 10 x 10 buffer by the time it reaches x 0.
            int[] buffer = new int[100];
            // The line runs on a daemon thread joined for at most 5 s, so a loop that never ends
            // fails the test instead of hanging it; no pixel of the buffer may change.
            Thread line = new Thread(() -> Sprite.drawLineARGB(buffer, 10, 10, 0, -20, 5, 20, -15, 0xFFFFFFFF));
            line.setDaemon(true);
            line.start();
            line.join(5000);
            assertFalse(line.isAlive());
            assertArrayEquals(new int[100], buffer);
        } finally {
            Sprite.clipWidth = Sprite.clipHeight = 0;
        }
    }

    @Test
    public void poolsAreSetUpInTheAllocatedCaches() {
        // initPool(0, 2) sets both key slots of cache 0 to -1, which is read back by reflection;
        // releaseCache then frees what allocateCaches(1) made.
        Sprite.allocateCaches(1);
        Sprite.initPool(0, 2);
        assertArrayEquals(new int[] {-1, -1}, ((int[][]) ReflectionHelpers.getStaticField(Sprite.class, "cacheKeys"))[0]);
        Sprite.releaseCache(0);
    }
}
