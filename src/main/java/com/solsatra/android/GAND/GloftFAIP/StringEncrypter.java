/*
 * Encrypts and decrypts strings with an AES key derived from the constructor's seed through
 * PBKDF2WithHmacSHA1 (1000 iterations, 256 bits). The 32-byte salt is created once and kept
 * Base64-encoded in the "Salt_seed" preferences file, so the same seed yields the same key across
 * runs; PrefsHelper must have a context first. Ciphers are built in the constructor, and any
 * failure there is swallowed, leaving them null. history keeps the first nine strings handled and
 * the most recent one in its last slot.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringEncrypter {
	private final String algorithm = "AES";
    private final String saltKey = "Gloft_Salt";
    private final String prefsFile = "Salt_seed";
    byte[] salt = null;
    final int iterationCount = 1000;
    final int saltLength = 32;
    final int keyLength = 256;

	SecretKeySpec secretKey;
	String seed;

	Cipher encryptCipher;
	Cipher decryptCipher;

	int[] markers = new int[10];
	String[] history = new String[10];

	int passCount;

	/**
	 * With no seed, no key or ciphers are created, so encrypt2 returns "" and decrypt returns
	 * null.
	 */
	public StringEncrypter() {
		
	}
	
	public StringEncrypter(String init) {
		this.seed = init;

		markers[0] = -1;
		markers[1] = -1;
		markers[2] = -1;
		markers[3] = -1;
		markers[4] = -1;
		markers[5] = -1;

		if (SolsatraDRM.debug) {
			String s = " StringEncrypter seed: " + seed;
		}

		try {			
			secretKey = new SecretKeySpec(deriveKey(seed.toCharArray()), algorithm);

			if (SolsatraDRM.debug) {
				String s = " StringEncrypter mKey: " + secretKey;
			}
		    
			
			encryptCipher = Cipher.getInstance("AES");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);

			decryptCipher = Cipher.getInstance("AES");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (Exception e) {
			if (SolsatraDRM.debug) {
				String s = " StringEncrypter StringEncrypter() EXCEPTION: " + e;
			}
		}

		markers[6] = -1;
		markers[7] = -1;
		markers[8] = -1;
		markers[9] = -1;
	}

    private byte[] deriveKey(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt is loaded on the first key derivation.
        if (salt == null) {
            loadOrCreateSalt();
        }
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterationCount, keyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(spec).getEncoded();
    }
	
	public String encrypt2(String str) {
		String s;
		if (SolsatraDRM.debug) {
			s = " StringEncrypter encrypt() str: " + str;
		}

		try {			
			if (SolsatraDRM.debug) {
				s = " StringEncrypter encrypt() mnPasses " + passCount;
			}

			// passCount stops at 10, so after nine calls every further string is recorded in
			// history[9].
			if (passCount < 10) {
				passCount++;
			}
			
			// getBytes uses the platform default charset; the ciphertext is returned
			// Base64-encoded, and any failure returns "".
			byte[] utf8 = str.getBytes();
			byte[] enc = encryptCipher.doFinal(utf8);
			s = Base64Codec.encode(enc);

			history[passCount - 1] = new String(str);
			
			return s;
		} catch (Exception e) {
			if (SolsatraDRM.debug) {
				s = " StringEncrypter encrypt() EXCEPTION: " + e;
			}
		}
		return "";
	}

	public String decrypt(String str) {
		try {
			if (passCount < 10) {
				passCount++;
			}

			byte[] dec = Base64Codec.decode(str);
			byte[] utf8 = decryptCipher.doFinal(dec);
			str = new String(utf8);

			history[passCount - 1] = new String(str);

			return str;
		} catch (Exception e) {
			// Any exception in decoding or decryption returns null.
			str = null;
			return str;
		}
	}

    void loadOrCreateSalt() {
        try {
            SecureRandom random = new SecureRandom();
            String saltRaw = PrefsHelper.getPreference(saltKey, prefsFile);
            // An empty or missing stored salt triggers a new random one, which is saved before
            // use.
            if (TextUtils.isEmpty(saltRaw)) {
                salt = new byte[saltLength];
                random.nextBytes(salt);
                PrefsHelper.putPreference(
                        saltKey,
                        Base64Codec.encode(salt), prefsFile
                );
            } else {
                salt = Base64Codec.decode(saltRaw);
            }
        } catch (Exception e) {
            if (SolsatraDRM.debug) {
                String s = "Exception" + e;
            }
        }
    }
}
