/*
 * Checks round trips and edge cases of StringEncrypter, AesHelper, XxteaCipher and SeededRandom.
 * The AES test swaps in its own key and restores it afterwards. The XXTEA tests cover in-place
 * encryption, single words and short or null keys.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.solsatra.android.wrapper.AesHelper;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {
    /**
     * The texts are empty, one byte, exactly one 16-byte block, one byte over a block, and
     * multi-byte UTF-8, so both padding and encoding are exercised.
     */
    static final String[] texts = {"", "x", "exactly 16 bytes", "exactly 17 bytes!", "clé ünïcode 鍵"};

    @Test
    public void stringEncrypterRoundTripsWithTheStoredSalt() {
        // A second StringEncrypter with the same seed must decrypt the first one's output, which
        // relies on the salt stored through the context that is set here.
        PrefsHelper.setContext(RuntimeEnvironment.getApplication());
        StringEncrypter encrypter = new StringEncrypter("device seed");
        for (String text : texts) {
            String secret = encrypter.encrypt2(text);
            assertNotEquals(text, secret);
            assertEquals(text, new StringEncrypter("device seed").decrypt(secret));
        }
        // Input that is not Base64 makes decrypt return null instead of throwing.
        assertNull("not Base64", encrypter.decrypt("*"));
    }

    @Test
    public void aesHelperRoundTripsPaddedToWholeBlocks() {
        // The real key is saved, replaced by a 16-byte test key in Base64, and restored in finally
        // so that the next test sees the original.
        String hidden = ReflectionHelpers.getStaticField(AesHelper.class, "key");
        ReflectionHelpers.setStaticField(AesHelper.class, "key", Base64Codec.encode("an own test key!".getBytes()));
        try {
            // "x" comes back as x followed by 15 spaces, so the text is padded with spaces to a
            // whole block and decrypt keeps the padding.
            assertEquals("x" + " ".repeat(15), AesHelper.decrypt(AesHelper.encrypt("x")));
            assertEquals("exactly 16 bytes", AesHelper.decrypt(AesHelper.encrypt("exactly 16 bytes")));
            // The output is one block longer than the padded text: 16 bytes become 32, and 17
            // bytes (padded to 32) become 48.
            assertEquals(16 * 2, Base64Codec.decode(AesHelper.encrypt("exactly 16 bytes")).length);
            assertEquals(16 * 3, Base64Codec.decode(AesHelper.encrypt("exactly 17 bytes!")).length);
        } finally {
            ReflectionHelpers.setStaticField(AesHelper.class, "key", hidden);
        }
    }

    /** The app's key is a placeholder that AES refuses: encrypting gives no text, and decrypting that gives none. */
    @Test
    public void aesHelperGivesAnEmptyTextWhenTheCipherFails() {
        assertEquals("", AesHelper.decrypt(AesHelper.encrypt("x")));
    }

    @Test
    public void xxteaRoundTrip() {
        // A three-word key; the next test shows that a short key behaves as if it were padded with
        // zeros to four words.
        int[] key = {0x01234567, 0x89abcdef, 0x0badf00d};
        int[] plain = {1, 2, 3, 0x7fffffff, -5};
        int[] data = plain.clone();
        // The return value is ignored because encrypt changes data in place, which the next
        // assertion checks.
        XxteaCipher.encrypt(data, key);
        assertFalse(Arrays.equals(plain, data));
        assertArrayEquals(plain, XxteaCipher.decrypt(data, key));
    }

    @Test
    public void xxteaLeavesASingleWordAndPadsAShortKey() {
        // A one-word array comes back unchanged.
        assertArrayEquals(new int[] {42}, XxteaCipher.encrypt(new int[] {42}, new int[] {1, 2, 3, 4}));
        assertArrayEquals(XxteaCipher.encrypt(new int[] {5, 6}, new int[] {7, 0, 0, 0}), XxteaCipher.encrypt(new int[] {5, 6}, new int[] {7}));
        // A null key makes encrypt return null.
        assertNull(XxteaCipher.encrypt(new int[] {5, 6}, null));
    }

    @Test
    public void seededRandomFillsExactlyTheRangeAcrossDigestBlocks() {
        SeededRandom random = new SeededRandom();
        byte[] out = new byte[50];
        // Fills 41 bytes starting at index 5, that is indices 5 to 45; indices 0, 4, 46 and 49
        // must stay zero.
        random.fillRange(out, 5, 41);
        for (int i : new int[] {0, 4, 46, 49}) {
            assertEquals(0, out[i]);
        }
        int zeros = 0;
        for (int i = 5; i < 46; i++) {
            zeros += out[i] == 0 ? 1 : 0;
        }
        // Up to five zero bytes are allowed, because random bytes can be zero by chance.
        assertFalse("filled", zeros > 5);
        // Two successive draws from the same generator must differ.
        assertNotEquals(random.nextInt(), random.nextInt());
    }

    /** Random's own draws build on next(): two generators, each seeded from the clock, give different values. */
    @Test
    public void seededRandomSeedsTheDrawsThatRandomBuilds() {
        assertNotEquals(new SeededRandom().nextLong(), new SeededRandom().nextLong());
    }
}
