package com.solsatra.android.GAND.GloftFAIP;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Base64;
import android.util.Log;

import app.base.RecordStoreException;
import app.base.RecordStore;
import app.canvas.Graphics;
import app.canvas.Image;

import com.solsatra.android.wrapper.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.Bidi;
import java.util.Random;

/**
 * The engine library: runtime state, data packs, records, byte helpers, drawing over
 * app.canvas.Graphics and app.canvas.Image, the scale/rotate and effect state, logging and md5.
 *
 * Pack format (a file under src/main/assets, named like "/1" and read through
 * AppUtils.getResourceAsStream). All numbers are little-endian, as in the sprite data:
 *   u16 count
 *   count times: u8 type, u32 length      (the index)
 *   the entries' bytes, one after another in index order
 * Types: 0 = bytes (loadPackData), 1 = short[] of length/2 values (loadPackArray), and the sound
 * types 2 = "audio/x-wav", 3 = "audio/midi", 4 = "audio/mpeg" (getPackMimeType gives the MIME type).
 */
public class GLLib
{
    // ----- runtime -----
    /** The graphics the game draws on this frame. */
    public static Graphics graphics;
    /** Time of the current frame in ms. */
    public static int frameTime;
    public static int stateIndex;
    public static boolean resetIapFeed;
    public static boolean pollingEnabled;
    private static final Random random = new Random();
    private static int currentPointer;

    public static int random(int lo, int hiExclusive)
    {
        return hiExclusive <= lo ? lo : lo + random.nextInt(hiExclusive - lo);
    }

    /** The size of the canvas that graphics draws on (the full-screen back buffer). */
    public static int getScreenWidth()
    {
        return graphics == null ? 0 : graphics.canvas.getWidth();
    }

    public static int getScreenHeight()
    {
        return graphics == null ? 0 : graphics.canvas.getHeight();
    }

    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /** Seconds since the epoch. */
    public static long getTimestamp()
    {
        return System.currentTimeMillis() / 1000;
    }

    public static long getRandomSeed()
    {
        return System.currentTimeMillis() ^ System.nanoTime();
    }

    /** Called every second while pollingEnabled; the library has nothing to poll. */
    public static void pollUpdate()
    {
    }

    /** Found by GameCanvas through reflection: the canvas of the frame becomes graphics. */
    static void SetAndroidCanvas(Canvas canvas)
    {
        if (graphics == null || graphics.canvas != canvas)
        {
            graphics = new Graphics(canvas);
        }
    }

    /** Found by GameCanvas through reflection: the library follows one pointer. */
    static int Pointer_GetNumPointers()
    {
        return 1;
    }

    static void Pointer_SetCurrentPointer(int pointer)
    {
        currentPointer = pointer;
    }

    // ----- logging -----
    public static void assertCondition(boolean condition, String message)
    {
        if (!condition)
        {
            Log.e("GLLib", "assert: " + message);
        }
    }

    public static void debugLog(String message)
    {
        Log.d("GLLib", message);
    }

    public static void logError(String message)
    {
        Log.e("GLLib", message);
    }

    public static void printException(Exception e)
    {
        Log.e("GLLib", "exception", e);
    }

    // ----- packs -----
    private static final String[] packMimeTypes = {null, null, "audio/x-wav", "audio/midi", "audio/mpeg"};
    private static byte[] packData;
    private static int[] packOffsets;
    private static int[] packTypes;
    /** Type of the entry loaded last. */
    public static int lastEntryType;
    /** Set to stop a sound that is being loaded. */
    public static boolean soundLoadCancelled;

    public static void openPack(String name)
    {
        packData = null;
        try
        {
            InputStream in = AppUtils.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
            {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            int count = readShort(data, 0) & 0xFFFF;
            packOffsets = new int[count + 1];
            packTypes = new int[count];
            packOffsets[0] = 2 + 5 * count;
            for (int i = 0; i < count; i++)
            {
                packTypes[i] = data[2 + 5 * i] & 0xFF;
                packOffsets[i + 1] = packOffsets[i] + readInt(data, 3 + 5 * i);
            }
            packData = data;
        }
        catch (Exception e)
        {
            logError("openPack " + name + ": " + e);
        }
    }

    public static void closePack()
    {
        packData = null;
    }

    /** The bytes of entry index, or null when no pack is open or the pack has no such entry. */
    public static byte[] loadPackData(int index)
    {
        if (packData == null || index < 0 || index >= packTypes.length)
        {
            logError("loadPackData: no entry " + index);
            return null;
        }
        lastEntryType = packTypes[index];
        byte[] entry = new byte[packOffsets[index + 1] - packOffsets[index]];
        System.arraycopy(packData, packOffsets[index], entry, 0, entry.length);
        return entry;
    }

    /** A short[] for an entry of type 1, the bytes for the other types. */
    public static Object loadPackArray(int index)
    {
        byte[] entry = loadPackData(index);
        if (entry == null || lastEntryType != 1)
        {
            return entry;
        }
        short[] values = new short[entry.length / 2];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = readShort(entry, i * 2);
        }
        return values;
    }

    /** The MIME type of a pack entry type. */
    public static String getPackMimeType(int type)
    {
        return type >= 0 && type < packMimeTypes.length ? packMimeTypes[type] : null;
    }

    // ----- records -----
    /** Keeps data as record 1 of the record store name. */
    public static void saveRecord(String name, byte[] data) throws RecordStoreException
    {
        RecordStore store = RecordStore.open(name, true);
        try
        {
            if (store.getRecordCount() >= 1)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        finally
        {
            store.close();
        }
    }

    /** Record 1 of the record store name, or null when there is none. */
    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.open(name, false);
            try
            {
                return store.getRecordCount() >= 1 ? store.getRecord(1) : null;
            }
            finally
            {
                store.close();
            }
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    // ----- bytes, little-endian -----
    public static short readShort(byte[] data, int pos)
    {
        return (short) ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    public static void writeInt(byte[] data, int pos, int value)
    {
        writeShort(data, pos, (short) value);
        writeShort(data, pos + 2, (short) (value >> 16));
    }

    public static void writeShort(byte[] data, int pos, short value)
    {
        data[pos] = (byte) value;
        data[pos + 1] = (byte) (value >> 8);
    }

    public static void fillArray(int[] array, int value)
    {
        java.util.Arrays.fill(array, value);
    }

    public static void setRect(int[] rect, int left, int top, int right, int bottom)
    {
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    /** Whether two boxes given by their inclusive corners overlap. */
    public static boolean boxesOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
    {
        return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
    }

    /** Index of value in array[from..to), or -1. */
    public static int searchArray(int[] array, int from, int to, int value)
    {
        for (int i = from; i < to; i++)
        {
            if (array[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public static void copyChars(char[] src, int srcPos, char[] dst, int dstPos, int length)
    {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** Puts the first length chars in display order when they hold right-to-left text. */
    public static void reorderChars(char[] chars, int length)
    {
        if (Bidi.requiresBidi(chars, 0, length))
        {
            Bidi bidi = new Bidi(chars, 0, null, 0, length, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            Character[] objects = new Character[length];
            byte[] levels = new byte[length];
            for (int i = 0; i < length; i++)
            {
                objects[i] = chars[i];
                levels[i] = (byte) bidi.getLevelAt(i);
            }
            Bidi.reorderVisually(levels, 0, objects, 0, length);
            for (int i = 0; i < length; i++)
            {
                chars[i] = objects[i];
            }
        }
    }

    // ----- clip and shapes; the boolean of these calls is the caller's and changes nothing -----
    public static int getClipX(Graphics g, boolean b)
    {
        return g.getClipX();
    }

    public static int getClipY(Graphics g, boolean b)
    {
        return g.getClipY();
    }

    public static int getClipWidth(Graphics g, boolean b)
    {
        return g.getClipWidth();
    }

    public static int getClipHeight(Graphics g, boolean b)
    {
        return g.getClipHeight();
    }

    /** Whether drawing on g is to be tested against its clip. */
    public static boolean hasClip(Graphics g)
    {
        return g != null;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h, boolean b)
    {
        g.setClip(x, y, w, h);
    }

    public static void clipRect(Graphics g, int x, int y, int w, int h, boolean b)
    {
        g.clipRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, boolean b)
    {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, boolean b)
    {
        g.drawFrame(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean b)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int extent, boolean b)
    {
        g.drawArc(x, y, w, h, start, extent);
    }

    public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int extent, boolean b)
    {
        g.fillArc(x, y, w, h, start, extent);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean b)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static final Paint alphaPaint = new Paint();

    /** The ARGB colour of fillAlphaRect. */
    public static void setAlphaColor(int argb)
    {
        alphaPaint.setColor(argb);
    }

    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h)
    {
        alphaPaint.setShader(null);
        g.canvas.drawRect(x, y, x + w, y + h, alphaPaint);
    }

    /** direction 4: color1 left to color2 right, 8: right to left, 16: top to bottom, 32: bottom to top. */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction)
    {
        if (direction == 8 || direction == 32)
        {
            int swap = color1;
            color1 = color2;
            color2 = swap;
        }
        boolean vertical = direction >= 16;
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(x, y, vertical ? x : x + w, vertical ? y + h : y, color1, color2, Shader.TileMode.CLAMP));
        g.canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public static void fillGradientRectAlpha(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction)
    {
        fillGradientRect(g, x, y, w, h, color1, color2, direction);
    }

    /** The colour a pixel of rgb reads back as from the screen's bitmaps. */
    public static int toDeviceColor(int rgb)
    {
        return Image.useRgb565 ? rgb & 0xFFF8FCF8 : rgb;
    }

    public static void drawString(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, x, y, anchor);
    }

    // ----- images and pixels -----
    public static Image createRGBImage(int[] rgb, int w, int h, boolean alpha)
    {
        return Image.createFromPixels(rgb, w, h, alpha);
    }

    public static void getImageRGB(Image image, int[] rgb, int offset, int scanLength, int x, int y, int w, int h)
    {
        image.readPixels(rgb, offset, scanLength, x, y, w, h);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean b)
    {
        g.drawImage(image, x, y, anchor);
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor, boolean b)
    {
        g.drawImageTransformed(image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    /**
     * Draws w x h pixels of rgb at x, y; transform is the sprite transform (1 flip x, 2 flip y,
     * 4 rotate), under which w x h is the stored size.
     */
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha, boolean blend, int transform, int keyColor, boolean b)
    {
        if ((transform & 7) != 0)
        {
            int[] pixels = new int[w * h];
            for (int row = 0; row < h; row++)
            {
                System.arraycopy(rgb, offset + row * scanLength, pixels, row * w, w);
            }
            if ((transform & 4) != 0)
            {
                int swap = w;
                w = h;
                h = swap;
            }
            rgb = Sprite.transformRgbInts(pixels, w, h, transform, new int[w * h]);
            offset = 0;
            scanLength = w;
        }
        g.drawRGB(rgb, offset, scanLength, x, y, w, h, alpha);
    }

    /** Last size and alpha of a buildRgb, buildIndexedRgb or buildImageRgb result. */
    public static int rgbWidth;
    public static int rgbHeight;
    public static boolean rgbHasAlpha;

    public static int[] buildRgb(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha, boolean blend, boolean b)
    {
        rgbWidth = w;
        rgbHeight = h;
        rgbHasAlpha = alpha;
        return rgb;
    }

    public static int[] buildIndexedRgb(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h, int transform, boolean alpha, boolean blend, boolean b)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = palette[indices[i] & 0xFF];
        }
        return buildRgb(g, rgb, x, y, w, h, transform, alpha, blend, b);
    }

    public static int[] buildImageRgb(Graphics g, Image image, int x, int y, int w, int h, int transform, boolean alpha, boolean blend, boolean b)
    {
        int[] rgb = new int[w * h];
        image.readPixels(rgb, 0, w, 0, 0, w, h);
        return buildRgb(g, rgb, x, y, w, h, transform, alpha, blend, b);
    }

    // ----- option 18: scale (percent) and rotation (degrees) -----
    /** Per option: [0] on, then its values; option 18 holds scale x, scale y and rotation. */
    public static int[][] effectOptions = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 100, 100, 0}};
    public static final int rotationStep = 90;
    public static final int angleFullCircle = 360;
    public static final int angleQuarter = 90;
    /** Offsets are rotated with the frame on every counter value that is a multiple of this. */
    public static int counterModulus = 1;
    private static boolean positionScaled;
    private static int pivotX;
    private static int pivotY;
    private static int offsetX;
    private static int offsetY;

    public static boolean isOptionEnabled(int option)
    {
        return effectOptions[option][0] != 0;
    }

    public static void enableEffect(int option, boolean b)
    {
        effectOptions[option][0] = 1;
    }

    public static void disableEffect(int option, boolean b)
    {
        effectOptions[option][0] = 0;
    }

    /** Sets both scales of option 18. */
    public static void setScale(int percent)
    {
        effectOptions[18][1] = effectOptions[18][2] = percent;
    }

    /** Whether positions are scaled along with sizes. */
    public static void setPositionScaled(boolean scaled)
    {
        positionScaled = scaled;
    }

    public static boolean isPositionScaled()
    {
        return positionScaled;
    }

    public static int getScaleX()
    {
        return effectOptions[18][1];
    }

    public static int getScaleY()
    {
        return effectOptions[18][2];
    }

    public static void setScaleX(int percent)
    {
        effectOptions[18][1] = percent;
    }

    public static void setScaleY(int percent)
    {
        effectOptions[18][2] = percent;
    }

    public static boolean isScaleEnabled()
    {
        return getScaleX() != 100 || getScaleY() != 100;
    }

    public static boolean isUnscaled()
    {
        return !isScaleEnabled();
    }

    public static int getRotation()
    {
        return effectOptions[18][3];
    }

    public static int getFrameCounter()
    {
        return 0;
    }

    /** sin of an angle in degrees, times 4096. */
    public static int sin(int angle)
    {
        return (int) Math.round(Math.sin(Math.toRadians(angle)) * 4096);
    }

    /** Width and height of the box around a w x h box turned by the angle of cos and sin (times 4096). */
    public static void getRotatedBounds(int cos, int sin, int w, int h, int[] out)
    {
        out[0] = (Math.abs(w * cos) + Math.abs(h * sin)) >> 12;
        out[1] = (Math.abs(w * sin) + Math.abs(h * cos)) >> 12;
    }

    public static void rotatePoint(int angle, int x, int y, int[] out)
    {
        int cos = sin(angleQuarter - angle);
        int sin = sin(angle);
        out[0] = (x * cos - y * sin) >> 12;
        out[1] = (x * sin + y * cos) >> 12;
    }

    public static void rotateSize(int angle, int w, int h, int[] out)
    {
        getRotatedBounds(sin(angleQuarter - angle), sin(angle), w, h, out);
    }

    public static int getPivotX()
    {
        return pivotX;
    }

    public static int getPivotY()
    {
        return pivotY;
    }

    public static void setPivotX(int x)
    {
        pivotX = x;
    }

    public static void setPivotY(int y)
    {
        pivotY = y;
    }

    public static void setOffsetX(int x)
    {
        offsetX = x;
    }

    public static void setOffsetY(int y)
    {
        offsetY = y;
    }

    // ----- effects; no effect type is defined, so an effect hands the pixels back as they are -----
    public static boolean effectsEnabled;
    public static int effectFlags;
    public static boolean fxHasAlpha;
    public static int fxX;
    public static int fxY;
    public static int effectWidth;
    public static int effectHeight;

    public static int[] applyEffects(Graphics g, int[] rgb, int x, int y, int w, int h, int transform, boolean alpha, boolean blend, boolean b)
    {
        fxHasAlpha = alpha;
        fxX = x;
        fxY = y;
        effectWidth = w;
        effectHeight = h;
        return rgb;
    }

    public static int[] applyImageEffects(Graphics g, Image image, int x, int y, int w, int h, int transform, boolean alpha, boolean blend, boolean b)
    {
        int[] rgb = new int[w * h];
        image.readPixels(rgb, 0, w, 0, 0, w, h);
        return applyEffects(g, rgb, x, y, w, h, transform, alpha, blend, b);
    }

    public static int applyColorTransform(int argb, ColorTransform transform)
    {
        return transform.apply(argb);
    }

    public static boolean isPaletteEffectEnabled()
    {
        return false;
    }

    public static Object getPaletteEffect()
    {
        return null;
    }

    // ----- md5, text codings and the profile cipher -----
    private static MessageDigest md5;

    public static void md5Reset()
    {
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            printException(e);
        }
    }

    public static void md5Update(String text, String charset) throws UnsupportedEncodingException
    {
        md5.update(text.getBytes(charset));
    }

    public static String md5HexDigest()
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest())
        {
            hex.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    public static String encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws IOException
    {
        try
        {
            return Base64.decode(text, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /** XXTEA over the data's length word and the data; a null key counts as empty. */
    public static byte[] encrypt(byte[] data, String key, boolean b)
    {
        int[] words = new int[Math.max(2, (data.length + 7) / 4)];
        words[0] = data.length;
        for (int i = 0; i < data.length; i++)
        {
            words[1 + i / 4] |= (data[i] & 0xFF) << (i % 4 * 8);
        }
        return toBytes(XxteaCipher.encrypt(words, keyWords(key)), words.length * 4);
    }

    public static byte[] decrypt(byte[] data, String key, boolean b) throws IOException
    {
        if (data.length < 8 || data.length % 4 != 0)
        {
            throw new IOException("bad cipher text");
        }
        int[] words = new int[data.length / 4];
        for (int i = 0; i < words.length; i++)
        {
            words[i] = readInt(data, i * 4);
        }
        XxteaCipher.decrypt(words, keyWords(key));
        if (words[0] < 0 || words[0] > data.length - 4)
        {
            throw new IOException("bad key");
        }
        byte[] plain = toBytes(words, data.length);
        byte[] out = new byte[words[0]];
        System.arraycopy(plain, 4, out, 0, out.length);
        return out;
    }

    private static int[] keyWords(String key)
    {
        byte[] bytes = (key == null ? "" : key).getBytes();
        int[] words = new int[4];
        for (int i = 0; i < bytes.length && i < 16; i++)
        {
            words[i / 4] |= (bytes[i] & 0xFF) << (i % 4 * 8);
        }
        return words;
    }

    private static byte[] toBytes(int[] words, int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length / 4; i++)
        {
            writeInt(bytes, i * 4, words[i]);
        }
        return bytes;
    }
}
