package com.solsatra.android.GAND.GloftFAIP;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest fed piece by piece, for SeededRandom. Kind 0 is SHA-1.
 */
class DigestEngine {
	private static final String[] algorithms = {"SHA-1"};

	private final MessageDigest digest;

	DigestEngine(int kind) {
		try {
			digest = MessageDigest.getInstance(algorithms[kind]);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	int getDigestSize() {
		return digest.getDigestLength();
	}

	void update(byte[] in, int offset, int length) {
		digest.update(in, offset, length);
	}

	void updateByte(byte in) {
		digest.update(in);
	}

	/** Writes the digest of all that was fed at offset, and starts over. */
	void doFinal(byte[] out, int offset) {
		byte[] result = digest.digest();
		System.arraycopy(result, 0, out, offset, result.length);
	}
}
