package com.solsatra.android.GAND.GloftFAIP;

/**
 * The head of an event package: the SHA-1 hex of the encoded stream that follows it.
 */
public class ChecksumWriter {
    private final String checksum;

    public ChecksumWriter(String checksum) {
        this.checksum = checksum;
    }

    public void writeTo(StreamWriter writer) {
        writer.writeString(checksum);
    }
}
