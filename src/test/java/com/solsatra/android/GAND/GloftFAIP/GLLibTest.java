/*
 * Exercises GLLib's static helpers in a Robolectric activity context with native graphics, so
 * drawn bitmaps hold real pixels. The tests cover pack entries and their types, the record store,
 * clipped and transformed drawing through app.canvas Graphics, MD5, and the cipher used for
 * profile text. A pixel of 0 in the checks is one that the drawing left untouched in a blank
 * image.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import app.canvas.Graphics;
import app.canvas.Image;
import com.solsatra.android.wrapper.AppUtils;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLLibTest {
    @Before
    public void setUp() {
        AppUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void packEntriesComeBackWithTheirTypes() {
        // Entry 0 of pack "/0" is plain data (type 0) starting with the short 1503; entry 178 is a
        // short array (type 1).
        GLLib.openPack("/0");
        byte[] sprite = GLLib.loadPackData(0);
        assertEquals(0, GLLib.lastEntryType);
        assertEquals(1503, GLLib.readShort(sprite, 0));
        short[] charMap = (short[]) GLLib.loadPackArray(178);
        assertEquals(1, GLLib.lastEntryType);
        assertEquals(64, charMap[0]);
        // Index 179 gives null, as does any load after closePack.
        assertNull(GLLib.loadPackData(179));
        GLLib.closePack();
        assertNull(GLLib.loadPackData(0));
        // The MIME type is answered after closePack, so this query needs no open pack.
        assertEquals("audio/x-wav", GLLib.getPackMimeType(2));
    }

    @Test
    public void recordIsLoadedAgainAfterTheStoreIsClosed() throws Exception {
        GLLib.saveRecord("state", new byte[] {1, 2, 3});
        // A second save under the same name replaces the first data.
        GLLib.saveRecord("state", new byte[] {4});
        assertArrayEquals(new byte[] {4}, GLLib.loadRecord("state"));
        assertNull(GLLib.loadRecord("never-saved"));
    }

    @Test
    public void fillIsClippedAndRgbIsFlipped() {
        Image image = Image.createBlank(40, 20);
        Graphics g = image.getGraphics();
        // The clip is 10 x 10 at the origin, so a fill of the whole image only lands inside it.
        GLLib.setClip(g, 0, 0, 10, 10, true);
        assertEquals(10, GLLib.getClipWidth(g, true));
        // setColor takes RGB, and the pixel comes back opaque as 0xFFFF0000.
        g.setColor(0xFF0000);
        GLLib.fillRect(g, 0, 0, 40, 20, true);
        assertEquals(0xFFFF0000, image.mBitmap.getPixel(5, 5));
        assertEquals(0, image.mBitmap.getPixel(15, 5));
        GLLib.setClip(g, 0, 0, 40, 20, true);
        int[] rgb = {0xFF0000FF, 0xFF00FF00, 0xFF00FF00};
        // Transform 1 reverses the row: of x 20 to 22, x 22 gets the first pixel, which is blue.
        GLLib.drawRGB(g, rgb, 0, 3, 20, 0, 3, 1, true, true, 1, -1, true);
        assertEquals(0xFF0000FF, image.mBitmap.getPixel(22, 0));
        // Transform 4 stands the row up as a column at x 30, with blue at y 0 and green at y 2.
        GLLib.drawRGB(g, rgb, 0, 3, 30, 0, 3, 1, true, true, 4, -1, true);
        assertEquals(0xFF0000FF, image.mBitmap.getPixel(30, 0));
        assertEquals(0xFF00FF00, image.mBitmap.getPixel(30, 2));
    }

    /**
     * A rectangle of no size is its one pixel. Angles run counter-clockwise from three o'clock, for the filled arc
     * as for the outline: 90 to 180 is the top-left quarter.
     */
    @Test
    public void emptyRectangleIsOnePixelAndFilledArcTurnsLikeItsOutline() {
        Image image = Image.createBlank(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        // A width and height of 0 still mark the pixel at (5, 5).
        GLLib.drawRect(g, 5, 5, 0, 0, true);
        assertEquals(0xFFFF0000, image.mBitmap.getPixel(5, 5));
        assertEquals(0, image.mBitmap.getPixel(8, 8));
        // The box is centred on (30, 10): (25, 5) lies up-left of the centre, inside the quarter,
        // and (35, 15) lies down-right, outside it.
        GLLib.fillArc(g, 20, 0, 20, 20, 90, 90, true);
        assertEquals(0xFFFF0000, image.mBitmap.getPixel(25, 5));
        assertEquals(0, image.mBitmap.getPixel(35, 15));
    }

    @Test
    public void translationOutlivesTheNextClip() {
        Image image = Image.createBlank(40, 20);
        Graphics g = image.getGraphics();
        GLLib.setClip(g, 0, 0, 40, 20, true);
        g.translate(10, 0);
        // The second setClip keeps the translation set before it, so a fill at (0, 0) lands at x
        // 10 to 14.
        GLLib.setClip(g, 0, 0, 40, 20, true);
        g.setColor(0xFF0000);
        GLLib.fillRect(g, 0, 0, 5, 5, true);
        assertEquals(10, g.getTranslateX());
        assertEquals(0xFFFF0000, image.mBitmap.getPixel(12, 2));
        assertEquals(0, image.mBitmap.getPixel(2, 2));
    }

    /** Without the hardware transform a mirrored region is drawn from the image's own pixels, which stay as they were. */
    @Test
    public void softwareMirrorDrawsTheRegionAndKeepsTheImage() {
        int[] pixels = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        // The sheet is one row of red, green, blue and white.
        Image sheet = GLLib.createRGBImage(pixels, 4, 1, false);
        Image image = Image.createBlank(10, 10);
        Graphics g = image.getGraphics();
        int saves = g.canvas.getSaveCount();
        Graphics.hardwareTransform = false;
        try {
            // Source x 2 with width 2 takes blue and white; transform 2 mirrors them, so white
            // lands at x 0 and blue at x 1.
            GLLib.drawRegion(g, sheet, 2, 0, 2, 1, 2, 0, 0, 20, true);
        } finally {
            Graphics.hardwareTransform = true;
        }
        assertEquals(0xFFFFFFFF, image.mBitmap.getPixel(0, 0));
        assertEquals(0xFF0000FF, image.mBitmap.getPixel(1, 0));
        // Equal save counts show that the software path restored every canvas state it saved.
        assertEquals(saves, g.canvas.getSaveCount());
        int[] kept = new int[4];
        sheet.readPixels(kept, 0, 4, 0, 0, 4, 1);
        // The sheet still holds its four pixels in their first order.
        assertArrayEquals(pixels, kept);
    }

    @Test
    public void md5GivesTheKnownDigest() throws Exception {
        GLLib.md5Reset();
        GLLib.md5Update("abc", "iso-8859-1");
        // The known MD5 of the three bytes of abc in ISO-8859-1.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GLLib.md5HexDigest());
    }

    @Test
    public void profileCipherRoundTripsAndRefusesAnotherKey() throws Exception {
        // encode turns the encrypted bytes into text and decode turns the text back, so the round
        // trip goes from bytes to text and back.
        String text = GLLib.encode(GLLib.encrypt("{\"coins\":12}".getBytes(), "key", true));
        assertEquals("{\"coins\":12}", new String(GLLib.decrypt(GLLib.decode(text), "key", true)));
        // A null key round-trips as well.
        assertEquals("x", new String(GLLib.decrypt(GLLib.encrypt("x".getBytes(), null, true), null, true)));
        try {
            // A different key fails with an IOException instead of returning wrong bytes.
            GLLib.decrypt(GLLib.decode(text), "other", true);
            fail();
        } catch (IOException expected) {
        }
    }
}
