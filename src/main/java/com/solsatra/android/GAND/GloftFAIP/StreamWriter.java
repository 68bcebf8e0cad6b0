package com.solsatra.android.GAND.GloftFAIP;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * Writes the event package's binary stream. A count is a bare 4-byte big-endian int; every other
 * value starts with its tag: TAG_INT and 4 bytes, TAG_FLOAT and 4, TAG_DOUBLE and 8, TAG_STRING or
 * TAG_ENCRYPTED and a 4-byte length with that many UTF-8 bytes. An encrypted string holds the
 * tracker's encryption of the text (XXTEA with the ggi's key, in Base64).
 */
public class StreamWriter {
    public static final int TAG_INT = 3, TAG_FLOAT = 4, TAG_DOUBLE = 5, TAG_STRING = 6, TAG_ENCRYPTED = 7;
    private final DataOutputStream out;

    public StreamWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A count when bare, else a tagged int value. */
    public void writeInt(int value, boolean bare) {
        try {
            if (!bare)
                out.writeByte(TAG_INT);
            out.writeInt(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeFloat(float value) {
        writeByte(TAG_FLOAT);
        writeInt(Float.floatToIntBits(value), true);
    }

    public void writeDouble(double value) {
        try {
            out.writeByte(TAG_DOUBLE);
            out.writeDouble(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeString(String value) {
        writeText(TAG_STRING, value);
    }

    public void writeEncryptedString(String value) {
        String encrypted = GlotTrackingManager.getInstance().encryptPayload(value);
        writeText(TAG_ENCRYPTED, encrypted == null ? "" : encrypted.substring("JavaGLOTv3Encrypted".length()));
    }

    private void writeText(int tag, String value) {
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        writeByte(tag);
        writeInt(bytes.length, true);
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
