package com.solsatra.android.GAND.GloftFAIP;

import android.util.Log;

import com.solsatra.android.wrapper.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;

/**
 * The tracker's helpers: its log, its files in the app's private storage, numbers in byte arrays,
 * and the encoding of the event stream.
 */
public class FileUtils {
    private static final String TAG = "GLOT";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Also writes the log to the file that AppUtils.openLogFile opened. */
    public static boolean fileLogging;
    /** Messages logged with a higher level than this are left out. */
    public static int logLevel = 1;

    public static void log(String message) {
        log(message, 1);
    }

    public static void log(String message, int level) {
        if (level <= logLevel) {
            Log.i(TAG, message);
            toFile(message);
        }
    }

    public static void logInfo(String message) {
        log(message, 1);
    }

    public static void logDebug(String message) {
        log(message, 2);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
        toFile(message);
    }

    public static void logException(Exception e) {
        logError(Log.getStackTraceString(e));
    }

    private static void toFile(String message) {
        if (fileLogging && AppUtils.logFile != null) {
            try {
                AppUtils.logFile.write(message + "\n");
            } catch (IOException e) {
                fileLogging = false;
            }
        }
    }

    public static void flushLog() {
        try {
            if (AppUtils.logFile != null)
                AppUtils.logFile.flush();
        } catch (IOException e) {
        }
    }

    /** The whole file of that name in the app's files, or null when there is none. */
    public static byte[] readFile(String name) {
        try (FileInputStream in = AppUtils.getContext().openFileInput(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(String name, byte[] data) {
        try (FileOutputStream out = AppUtils.getContext().openFileOutput(name, 0)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String bytesToString(byte[] data, int offset) {
        return new String(data, offset, data.length - offset, UTF8);
    }

    /** The text from offset to the end; trailing zero bytes end it. */
    public static String readString(byte[] data, int offset) {
        int end = data.length;
        while (end > offset && data[end - 1] == 0)
            end--;
        return new String(data, offset, end - offset, UTF8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public static long readLong(byte[] data, int offset) {
        return (long) readInt(data, offset) << 32 | readInt(data, offset + 4) & 0xffffffffL;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        for (int i = 3; i >= 0; i--, value >>>= 8)
            data[offset + i] = (byte) value;
    }

    public static void writeLong(long value, byte[] data, int offset) {
        writeInt((int) (value >>> 32), data, offset);
        writeInt((int) value, data, offset + 4);
    }

    /**
     * Little-endian 32-bit words of the bytes, zero-padded; with withLength a last word holds the
     * byte count. out is used when it is large enough.
     */
    public static int[] bytesToInts(byte[] data, boolean withLength, int[] out) {
        int n = (data.length + 3) / 4 + (withLength ? 1 : 0);
        int[] result = out != null && out.length >= n ? out : new int[n];
        Arrays.fill(result, 0);
        for (int i = 0; i < data.length; i++)
            result[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        if (withLength)
            result[n - 1] = data.length;
        return result;
    }

    /** The bytes of little-endian words; with withLength the last word gives their count. */
    public static byte[] intsToBytes(int[] data, boolean withLength, byte[] out) {
        int n = withLength ? data[data.length - 1] : data.length * 4;
        byte[] result = out != null && out.length >= n ? out : new byte[n];
        for (int i = 0; i < n; i++)
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        return result;
    }

    /** Whether the text holds a character below a space; null holds none. */
    public static boolean containsControlChars(String text) {
        if (text != null)
            for (int i = 0; i < text.length(); i++)
                if (text.charAt(i) < ' ')
                    return true;
        return false;
    }

    /** Whether the text has the 8-4-4-4-12 hex form of a UUID. */
    public static boolean isValidUuid(String uuid) {
        return uuid != null && uuid.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    /** A time in seconds since 1970 as local date and time. */
    public static String formatTimestamp(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** The index-th piece of the text between separators, or "" past the last. */
    public static String getField(String text, int index, char separator) {
        String[] fields = text.split(String.valueOf(separator), -1);
        return index < fields.length ? fields[index] : "";
    }

    /** Deflates the event stream into out. */
    public static void encodeStream(ByteArrayOutputStream in, ByteArrayOutputStream out) throws IOException {
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        in.writeTo(deflater);
        deflater.finish();
    }
}
