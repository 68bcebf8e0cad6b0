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
        GLLib.openPack("/0");
        byte[] sprite = GLLib.loadPackData(0);
        assertEquals(0, GLLib.kF);
        assertEquals(1503, GLLib.readShort(sprite, 0));
        short[] charMap = (short[]) GLLib.loadPackArray(178);
        assertEquals(1, GLLib.kF);
        assertEquals(64, charMap[0]);
        assertNull(GLLib.loadPackData(179));
        GLLib.closePack();
        assertNull(GLLib.loadPackData(0));
        assertEquals("audio/x-wav", GLLib.bA(2));
    }

    @Test
    public void recordIsLoadedAgainAfterTheStoreIsClosed() throws Exception {
        GLLib.saveRecord("state", new byte[] {1, 2, 3});
        GLLib.saveRecord("state", new byte[] {4});
        assertArrayEquals(new byte[] {4}, GLLib.loadRecord("state"));
        assertNull(GLLib.loadRecord("never-saved"));
    }

    @Test
    public void fillIsClippedAndRgbIsFlipped() {
        Image image = Image.createBlank(40, 20);
        Graphics g = image.getGraphics();
        GLLib.setClip(g, 0, 0, 10, 10, true);
        assertEquals(10, GLLib.getClipWidth(g, true));
        g.setColor(0xFF0000);
        GLLib.fillRect(g, 0, 0, 40, 20, true);
        assertEquals(0xFFFF0000, image.mBitmap.getPixel(5, 5));
        assertEquals(0, image.mBitmap.getPixel(15, 5));
        GLLib.setClip(g, 0, 0, 40, 20, true);
        int[] rgb = {0xFF0000FF, 0xFF00FF00, 0xFF00FF00};
        GLLib.drawRGB(g, rgb, 0, 3, 20, 0, 3, 1, true, true, 1, -1, true);
        assertEquals(0xFF0000FF, image.mBitmap.getPixel(22, 0));
        GLLib.drawRGB(g, rgb, 0, 3, 30, 0, 3, 1, true, true, 4, -1, true);
        assertEquals(0xFF0000FF, image.mBitmap.getPixel(30, 0));
        assertEquals(0xFF00FF00, image.mBitmap.getPixel(30, 2));
    }

    @Test
    public void md5GivesTheKnownDigest() throws Exception {
        GLLib.md5Reset();
        GLLib.md5Update("abc", "iso-8859-1");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GLLib.md5HexDigest());
    }

    @Test
    public void profileCipherRoundTripsAndRefusesAnotherKey() throws Exception {
        String text = GLLib.encode(GLLib.encrypt("{\"coins\":12}".getBytes(), "key", true));
        assertEquals("{\"coins\":12}", new String(GLLib.decrypt(GLLib.decode(text), "key", true)));
        assertEquals("x", new String(GLLib.decrypt(GLLib.encrypt("x".getBytes(), null, true), null, true)));
        try {
            GLLib.decrypt(GLLib.decode(text), "other", true);
            fail();
        } catch (IOException expected) {
        }
    }
}
