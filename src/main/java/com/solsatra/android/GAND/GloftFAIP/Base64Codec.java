package com.solsatra.android.GAND.GloftFAIP;

import java.util.Base64;

/**
 * Base64 text of bytes, and back.
 */
class Base64Codec {
    static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
