/*
 * Encrypts and decrypts strings with AES, using one key that getValue builds once when the class
 * loads and keeps in a static field. encrypt pads the text with spaces, encrypts it and returns
 * Base64 text. decrypt Base64-decodes the input and then decrypts it. Both return an empty string
 * when any step throws.
 */
package com.solsatra.android.wrapper;

import com.solsatra.android.GAND.GloftFAIP.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    private static String key = getValue();

    public static String encrypt(String s) {
        byte[] encrypted = null;
        try {
            // A null s throws here and is caught below, so encrypt(null) returns an empty string.
            String origin = padToBlockSize(s);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64Codec.decode(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            encrypted = cipher.doFinal(origin.getBytes());
        } catch (Exception e) {
        }

        return encrypted == null ? "" : new String(Base64Codec.encode(encrypted));
    }

    public static String padToBlockSize(String s){
        //pads with spaces to a multiple of the 16 byte AES block size
        int mod = s.length() % 16;
        // Example: 20 chars gives mod 4 and padding 12, so the result has 32 chars. 16 or 0 chars
        // give padding 16, which fails the test below and leaves s unchanged.
        int padding = 16 - mod;
        if(padding > 0 && padding < 16){
            StringBuffer sb = new StringBuffer(s.length() + padding);
            sb.insert(0,s);
            for(;padding > 0; padding--){
                sb.append(" ");
            }
            s = sb.toString();
        }
        return s;
    }

    public static String decrypt(String encrypted) {
        byte[] decrypted = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64Codec.decode(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            decrypted = cipher.doFinal(Base64Codec.decode(encrypted));
        } catch (Exception e) {
        }

        // The result keeps the trailing spaces that padToBlockSize added; nothing here strips
        // them.
        return decrypted == null ? "" : new String(decrypted);
    }

    private static String getValue(){
        byte[] v = new byte[25];
        byte[] m = new byte[]{0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0 };
        v[0] = (byte)48;
        // each key byte is the previous one plus a delta
        for(int i = 1; i < 24; i++){
            v[i] = (byte)(v[i-1] + m[i]);
        }
        // Only the 24 bytes filled by the loop are returned; v[24] and m[0] are never read.
        return new String(v,0,24);
    }
}
