package com.solsatra.android.GAND.GloftFAIP;

// Pixel buffer helpers, sprite flag checks, character lookup, and the reading of
// module and palette data from a sprite's byte stream. Members used here but
// declared elsewhere in this class:
//   private int indexOf(int[] values, int index)
//   private int readPixelData(int offset, byte[] data, int width, int paletteSize, int palette, int flags)
//   public static final int getFrameStride()
//   public final int getPaletteForFrame(int index)
//   public void resetFrames(int index)
//   public void ensureAuxCache(int index)
//   refreshFrame(int, int, boolean)
//   release(boolean)
public class Sprite {
	// ***** BIG BUFFERS *****/
	private static boolean globalFlag;
	private static int[] tempIntBuffer;		// Temporary integer buffer
	private static byte[] pixelBuffer;		// Temporary buffer
	private static int[] frameIndexMap;		// Second temporary integer buffer, used when the first one is passed in

	// ***** MAIN DATA *****/
	/** Frame / Palette Data */
	int frameCount;
	private int paletteCount;
	byte defaultLevel = 1;
	int flags;
	boolean autoLoad = true;
	int loadMode = 0;
	private byte[] boundsBytes;
	private byte[] animData;
	private short[] frameDataShort;
	private byte[] frameBytes;
	private short[] frameRects;
	private short[] frameXOffsets;
	private short[] frameYOffsets;
	byte[] frameDataRBytes;
	private byte[] frameDataByteB;
	private byte[] frameAlpha;
	private int[] paletteCounts;
	int[] paletteSizes;
	private byte[] paletteBytes;
	byte[][] frameByteRowsList;
	private int[] paletteMasks;
	
	private int[] cacheB;

	/** Data Caches */
	private SpriteFrame[][] cacheImages;
	private SpriteFrame[][] altCacheImages2;
	private int[][] bitmapTableIndices;
	private int[] currentPalettes;
	private short[] frameDataShort04;

	// modules
	private byte[] frameMappingData;
	private short[] frameDataShort06;
	private int[] frameColors;
	private byte[] byteData;
	private short[] frameDataOffsetsX;
	private short[] frameDataOffsetsY;
	private short defaultValue;
	private int[] charIndexes;
	private char[] charBuffer;

	// ***** Public Methods *****/
	public static byte[] getPixelByteBuffer(byte[] backup) {
		if (backup != null && backup == pixelBuffer) {
			GLLib.logError("GetPixelBuffer_byte: Error - passed buffer equals temp_byte");
			return null;
		} else {
			if (pixelBuffer == null) {
				pixelBuffer = new byte[36111];
			}
			return pixelBuffer;
		}
	}

	/**
	 * The size arguments are ignored; the caller has to check the length of the returned buffer.
	 */
	public static final byte[] getPixelByteBufferSized( byte[] backup, int w, int h ) {
		return getPixelByteBuffer( backup );
	}

	public static final byte[] transformRgbBytes(byte[] src_image, int width, int height,
			int flags, byte[] output_image) {
		byte[] _obj;
		byte[] orig;
		int i, j;
		int x, y;
		int next;
		orig = src_image;
		i = 0;

		if ((flags & 7) != 0) {
			if (output_image != null) {
				if (output_image.length < (width * height))
					GLLib
							.assertTrue(
									false,
									"TransformRGB ERROR: The output_image buffer specified is not big enough");
				_obj = output_image;
			} else {
				_obj = getPixelByteBufferSized( src_image, width, height );

				if (_obj.length < (width * height))
					GLLib.assertTrue(
							false,
							"TransformRGB ERROR: The output buffer specified is not big enough ("
									+ width
									+ " x "
									+ height
									+ " = "
									+ (width * height)
									+ " > "
									+ _obj.length
									+ ")! (increase GLLibConfig.TMP_BUFFER_SIZE)");
			}

			switch (flags & 7) {
			case 1: // Flip horizontally
				j = width * height;
				i = (height - 1) * width;
				while (--height >= 0) {
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i++];
					}

					// The row loop has moved i forward by width, so stepping back two widths lands
					// on the start of the row above.
					i -= width << 1;
				}
				break;

			case 2: // Flip vertically
				j = (height - 1) * width;
				while (--height >= 0) {
					System.arraycopy(orig, i, _obj, j, width);
					j -= width;
					i += width;
				}
				break;

			case 3: // Rotate 180
				i = width * height - 1;
				j = 0;
				while (i >= 0) {
					_obj[j] = orig[i];
					i--;
					j++;
				}
				break;

			// The remaining cases read the source with a stride of height
			case 4:
				j = width * height;
				y = height;
				while (--y >= 0) {
					i = y;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i += height;
					}
				}
				break;

			// Each rotating case treats width and height as the output's size; the source holds
			// width rows of height pixels. Source rows [a b c],[d e f] with width 2, height 3 give
			// [d a],[e b],[f c].
			case 5:
				j = width * height;
				y = height;
				while (--y >= 0) {
					i = height - 1 - y;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i += height;
					}
				}
				break;

			// Plain transpose: the same source gives [a d],[b e],[c f].
			case 6:
				j = width * height;
				i = j - 1;
				y = height;
				while (--y >= 0) {
					next = i - 1;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;

			// The same source gives [c f],[b e],[a d].
			case 7:
				j = width * height;
				i = j - height;
				y = height;
				while (--y >= 0) {
					next = i + 1;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;

			} // Switch

			orig = _obj;
		} // if

		return orig;
	}

	/**
	 * Passing the first shared buffer returns the second one, so a transform never writes into the
	 * array it is reading from.
	 */
	public static int[] getPixelIntBuffer(int[] backup) {
		if (backup != null && backup == tempIntBuffer) {
			if (backup != null && backup == frameIndexMap) {
				GLLib.logError("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
				return null;
			} else {
				if (frameIndexMap == null) {
					frameIndexMap = new int[36111];
				}
				return frameIndexMap;
			}
		} else {
			if (tempIntBuffer == null) {
				tempIntBuffer = new int[36111];
			}
			return tempIntBuffer;
		}
	}

	public static final int[] getPixelIntBufferSized( int[] backup, int w, int h ) {
		return getPixelIntBuffer( backup );
	}

	public static final int[] transformRgbInts(int[] src_image, int width, int height,
			int flags, int[] output_image) {
		int[] _obj;
		int[] orig;
		int i, j;
		int x, y;
		int next;

		// To not modify the original
		orig = src_image;
		i = 0;

		// Check the flags one by one
		if ((flags & 7) != 0) {
			// With a zero transform the source array itself is returned, not a copy.
			if (output_image != null) {
				if (output_image.length < (width * height)) {
					GLLib
							.assertTrue(false,
									"TransformRGB ERROR: The output_image buffer specified is not big enough");
				}
				_obj = output_image;
			} else {
				// Without output_image the result lives in a shared static buffer that the next
				// call overwrites.
				_obj = getPixelIntBufferSized( src_image, width, height );
				if (_obj.length < (width * height)) {
					GLLib.assertTrue(false,
							"TransformRGB ERROR: The output buffer specified is not big enough ("
									+ width + " x " + height + " = "
									+ (width * height) + " > " + _obj.length
									+ ")! (increase GLLibConfig.TMP_BUFFER_SIZE)");
				}
			}
			switch (flags & 7) {
			case 1: // Flip horizontally
				j = width * height;
				i = (height - 1) * width;

				while (--height >= 0) {
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i++];
					}

					i -= width << 1;
				}
				break;

			case 2: // Flip vertically
				j = (height - 1) * width;
				while (--height >= 0) {
					System.arraycopy(orig, i, _obj, j, width);
					j -= width;
					i += width;
				}
				break;

			case 3: // Rotate 180
				i = width * height - 1;
				j = 0;
				while (i >= 0) {
					_obj[j++] = orig[i--];
				}
				break;

			// The remaining cases read the source with a stride of height
			case 4:
				j = width * height;
				y = height;
				while (--y >= 0) {
					i = y;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i += height;
					}
				}
				break;

			case 5:
				j = width * height;
				y = height;
				while (--y >= 0) {
					i = height - 1 - y;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i += height;
					}
				}
				break;

			case 6:
				j = width * height;
				i = j - 1;
				y = height;
				while (--y >= 0) {
					next = i - 1;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;

			case 7:
				j = width * height;
				i = j - height;
				y = height;
				while (--y >= 0) {
					next = i + 1;
					x = width;
					while (--x >= 0) {
						_obj[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;
			}
			orig = _obj;
		}

		return orig;
	}

	private int getRectX(int frame) {
		// frameRects holds an (x, y) pair per index; without it both coordinates are 0.
		return frameRects == null ? 0 : frameRects[frame * 2];
	}

	private int getRectY(int frame) {
		return frameRects == null ? 0 : frameRects[frame * 2 + 1];
	}

	private int findPaletteIndex(int param) {
		// The table holds (key, value) pairs. A null table or a missing key gives -1.
		for (int i = 0; frameDataShort04 != null && i < frameDataShort04.length;) {
			if (frameDataShort04[i + 0] == param) {
				return frameDataShort04[i + 1];
			}
			i += 2;
		}
		return -1;
	}

	private static final void validateSpriteFlags(int spriteNum) {
		if ((spriteNum & 2) != 0)
			GLLib
					.assertTrue(false,
							"Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
		if ((spriteNum & 0x40) != 0)
			GLLib
					.assertTrue(false,
							"Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
		if ((spriteNum & 8192) != 0)
			GLLib
					.assertTrue(false,
							"Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
		if ((spriteNum & 2048) != 0)
			GLLib
					.assertTrue(
							false,
							"Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
		if ((spriteNum & 4194304) != 0)
			GLLib
					.assertTrue(false,
							"Sprite Flag Error: Using Extra Flags but sprite_useBSpriteExtraFlags is FALSE!");
	}

	private static final void clearSpriteFlags(int i) {
	}

	// Looks up a character and returns the second value of its pair, or -1
	private int getCharMapping(char c) {
		if (charBuffer != null) {
			for (int i = 0; i < charBuffer.length; i++) {
				if (c == charBuffer[i]) {
					return charIndexes[i * 2 + 1];
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the offset just past the module records. A count of zero allocates nothing and keeps
	 * any arrays from an earlier read.
	 */
	private int readModules(int offset, byte[] data) {
		int i;
		int pos = offset;
		int modulesCount = 0;
		modulesCount = (data[pos++] & 0xFF);
		modulesCount += ((data[pos++] & 0xFF) << 8);
		if (modulesCount > 0) {
			if ((flags & 0x00100000) != 0) {
				frameDataOffsetsX = new short[modulesCount];
			} else {
				frameMappingData = new byte[modulesCount];
			}
			frameDataOffsetsY = new short[modulesCount];
			frameDataShort06 = new short[modulesCount];
			frameAlpha = new byte[modulesCount];
			if ((flags & 0x00004000) != 0) {
				frameDataRBytes = new byte[modulesCount];
			}
			// Record size depends on the flags: 4 bytes with none of them set, 8 bytes with
			// 0x00100000, 0x00000400 and 0x00004000 all set.
			for (i = 0; i < modulesCount; i++) {
				if ((flags & 0x00100000) != 0) {
					frameDataOffsetsX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				} else {
					frameMappingData[i] = (byte) (data[pos++]);
				}
				if ((flags & 0x00000400) != 0) {
					frameDataOffsetsY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					frameDataShort06[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				} else {
					// Single-byte values are signed, so 0xFF reads as -1.
					frameDataOffsetsY[i] = (short) (data[pos++]);
					frameDataShort06[i] = (short) (data[pos++]);
				}

				if ((flags & 0x00004000) != 0) {
					frameDataRBytes[i] = (byte) (data[pos++]);
				}
				frameAlpha[i] = (byte) (data[pos++]);
			}
		}
		return pos;
	}

	/**
	 * Returns the offset of the data after the header. Multi-byte values in the stream are
	 * little-endian.
	 */
	private int readSpriteHeader(int offset, byte[] data, int bitspriteflags, int offset2) {
		int i;
		int frameIndex;
		int palettesize;
		int pos;
		pos = offset;
		// dimensions
		short width = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		defaultValue = (short) ((data[pos++] & 0xFF));
		defaultValue += ((data[pos++] & 0xFF) << 8);

		defaultLevel = (byte) ((data[pos++] & 0xFF));
		paletteCounts = new int[defaultLevel];
		// Arrays kept from an earlier load are reused and must already hold at least defaultLevel
		// entries.
		if (paletteSizes == null) {
			paletteSizes = new int[defaultLevel];
		}
		if (frameRects == null) {
			frameRects = new short[defaultLevel << 1];
		}
		currentPalettes = new int[defaultLevel];

		// parse the different palettes
		for (i = 0; i < defaultLevel; i++) {
			paletteCounts[i] = (data[pos++] & 0xFF);
			if (paletteCount < paletteCounts[i])
				paletteCount = paletteCounts[i];

			// paletteCount is the running maximum across all levels, so one level above 20 is
			// enough to trigger this.
			if (paletteCount > 20) { // check that we are not using more
				// palettes than allowed
				GLLib
						.assertTrue(
								false,
								"Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
			}
			palettesize = (data[pos++] & 0xFF);
			// 0 means 256 pallete
			if (palettesize == 0) {
				palettesize = 256;
			}
			paletteSizes[i] = palettesize;
			ensureAuxCache(defaultLevel);

			// parse pixels
			pos = readPixelData(pos, data, width, palettesize, i, bitspriteflags);
		}
		if ( defaultValue == (short) 0x64F0 || defaultValue == (short) 0xA640) {
			if (paletteMasks == null) {
				paletteMasks = new int[defaultLevel];
				cacheB = new int[defaultLevel];
			}
			for (i = 0; i < defaultLevel; i++) {
				int mask = paletteSizes[i] - 1;
				paletteMasks[i] = 1;
				cacheB[i] = 0;

				// Rounds each palette size up to a power of two: 256 gives mask 255 and 8 bits, 16
				// gives 15 and 4, and 5 gives 7 and 3.
				while (mask != 0) {
					mask >>= 1;
					paletteMasks[i] <<= 1;
					cacheB[i]++;
				}
				paletteMasks[i]--;
			}
		}
		// parse caches

		for (i = 0; i < defaultLevel; i++) {
			int imageIndex;

			int boundsX = (data[pos++] & 0xFF);
			boundsX += ((data[pos++] & 0xFF) << 8);
			int boundsY = (data[pos++] & 0xFF);
			boundsY += ((data[pos++] & 0xFF) << 8);
			frameRects[(i << 1)] = (short) boundsX;
			frameRects[(i << 1) + 1] = (short) boundsY;

			// 32-bit little-endian length of the block copied below.
			int imagea = (data[pos++] & 0xFF);
			imagea += ((data[pos++] & 0xFF) << 8);
			imagea += ((data[pos++] & 0xFF) << 16);
			imagea += ((data[pos++] & 0xFF) << 24);
			int framesize = imagea;
			imageIndex = getPaletteForFrame(i);
			// Sized from paletteCount only on the first level, so it must already hold the maximum
			// by this point.
			if (cacheImages == null) {
				cacheImages = new SpriteFrame[paletteCount][];
			}
			if (frameByteRowsList == null) {
				frameByteRowsList = new byte[defaultLevel][];
			}

			frameByteRowsList[i] = new byte[framesize];
			System.arraycopy(data, pos, frameByteRowsList[i], 0, framesize);
			pos += framesize;

			// Every palette slot gets a frame array; with loadMode 2 the frames are not refreshed
			// here.
			for (frameIndex = 0; frameIndex < imageIndex; frameIndex++) {
				resetFrames(frameIndex);
				if (cacheImages[frameIndex] == null) {
					cacheImages[frameIndex] = new SpriteFrame[frameCount];
				}

				if (loadMode != 2) {
					refreshFrame(frameIndex, i, loadMode == 1);
				}
			}
		}
		// Runs only after every level has been parsed, then state is reset to palette 0.
		if (autoLoad) {
			release(true);
		}
		resetFrames(0);

		flags |= 0x20000000;	
		// return the offset of the remaining sprite data
		return pos;
	}

	public static final int getFrameShort(short[] table, int frameNum) {
		// Reads entry 2 of the record for frameNum in a table of getFrameStride() entries per
		// frame.
		return table[(getFrameStride() * frameNum) + 0x02];
	}

	private void setFrameFlagHigh(byte frameFlag, int param) {
		// keep the low byte and store the flag in the second byte
		frameColors[param] &= 0x000000FF;
		frameColors[param] += ((frameFlag & 0xFF) << 8);
	}

	private void storeBitmap2(int frameNum, SpriteFrame bitmap2, int param,
			int[] ops) {
		// The bitmap is stored under the first current palette only.
		altCacheImages2[currentPalettes[0]][frameNum] = bitmap2;
		bitmapTableIndices[currentPalettes[0]][frameNum] = indexOf(ops, param);
	}
}
