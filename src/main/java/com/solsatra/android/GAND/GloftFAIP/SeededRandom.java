/*
 * Random subclass whose output comes from a DigestEngine chained over a key block and an output
 * block, each advanced by its own counter. The constructor mixes GLLib.getRandomSeed into the key
 * block. Every draw refills the output block from the counter, the previous output and the key,
 * and the key block is rehashed every tenth output refill.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.util.Random;

public class SeededRandom extends Random {
	
	private static long reseedInterval = 10;

	DigestEngine digest = new DigestEngine(0);

	private byte[] keyBlock = new byte[digest.getDigestSize()];
	private long keyCounter = 1;

	private byte[] outBlock = new byte[digest.getDigestSize()];
	private long blockCounter = 1;

	public SeededRandom() {
		super(0L);

		setSeed(GLLib.getRandomSeed());
	}

	private void rekeyKeyBlock() {
		digest.update(keyBlock, 0, keyBlock.length);

		feedCounter(keyCounter++);

		digest.doFinal(keyBlock, 0);
	}

	private void refillOutput() {
		feedCounter(blockCounter++);

		digest.update(outBlock, 0, outBlock.length);
		digest.update(keyBlock, 0, keyBlock.length);
		digest.doFinal(outBlock, 0);

		// blockCounter has already been incremented here, so the rekey follows the refills that
		// fed 9, 19, 29 and so on.
		if (blockCounter % reseedInterval == 0)
			rekeyKeyBlock();
	}

	/**
	 * Feeds the 8 bytes of the value least significant first, e.g. 0x0102 as 0x02, 0x01 and six
	 * zero bytes.
	 */
	private void feedCounter(long cnt) {
		for (int i = 0; i != 8; i++) {
			digest.updateByte( (byte) cnt );
			cnt >>>= 8;
		}
	}

	public void mixSeed(long seed) {
		synchronized (this) {
			feedCounter(seed);

			digest.update(keyBlock, 0, keyBlock.length);
			digest.doFinal(keyBlock, 0);
		}
	}

	public void fillRange(byte[] out, int start, int count) {
		synchronized (this) {
			// Each call starts with a fresh block, so unused bytes from the previous call are
			// discarded, even when count is 0.
			refillOutput();

			int end = start + count;
			int pos = 0;
			while (start != end) {
				if (pos == outBlock.length) {
					refillOutput();

					pos = 0;
				}

				out[start] = outBlock[pos];
				start++;
				pos++;
			}
		}
	}

	public void fillBytes(byte[] out) {
		fillRange(out, 0, out.length);
	}

	@Override
	public void nextBytes(byte[] bytes) {
		fillBytes(bytes);
	}

	@Override
	public int nextInt() {
		byte bytes[] = new byte[4];
		int res = 0;

		nextBytes(bytes);

		// Bytes are combined big-endian: 0x01, 0x02, 0x03, 0x04 give 0x01020304.
		for (int i = 0; i < 4; ++i)
			res = (res << 8) + (bytes[i] & 0xFF);

		return res;
	}

	/** The draws that Random builds on next (nextLong, nextDouble, nextBoolean, bounded nextInt) come from the digest. */
	@Override
	protected int next(int bits) {
		return nextInt() >>> (32 - bits);
	}

	@Override
	public void setSeed(long seed) {
		// Zero seeds, such as the one passed by super(0L), are ignored rather than mixed.
		if (seed != 0)
			mixSeed(seed);
	}
}
