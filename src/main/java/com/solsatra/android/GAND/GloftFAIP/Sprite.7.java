package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;
import java.lang.reflect.Array;

public class Sprite {

	private static int[][] poolIds;
	private static int[] poolSizes;
	private static Sprite[][] poolSprites;
	private static int[] frameImageTemp;
	private static char[] tempChars;
	private static boolean globalOption;
	private static boolean secondaryOptionOff;
	private static int[] tempInts;
	private static byte[] tempBytes;
	private static int[] scratchInts;
	/** maps a transform (flip x / flip y / rotate bits) to the drawing transform */
	static final int[] flipTransformTable = {0, 2, 1, 3, 5, 7, 4, 6};
	/**
	 * Each table gives the 3-bit transform that results from applying one flip or rotate to the
	 * index transform.
	 */
	private static final int[] flipXTable = {1, 0, 3, 2, 6, 7, 4, 5};
	private static final int[] flipYTable = {2, 3, 0, 1, 5, 4, 7, 6};
	private static final int[] rotateTable = {4, 5, 6, 7, 3, 2, 1, 0};
	private static int[] frameBox = new int[4];
	private static char separatorChar = '|';
	private static final boolean useCustomPalette;
	private static int[] customPalette;
	static boolean sharedFlag;
	private short[] moduleXs;
	private short[] moduleYs;
	private byte[] moduleWidthBytes;
	private short[] moduleWidths;
	private byte[] moduleHeightBytes;
	private short[] moduleHeights;
	private byte[] moduleKinds;
	private byte[] rectCountBytes;
	private short[] rectStarts;
	private short[] rectData;
	private byte[] animFrameCountBytes;
	private byte[] animFrameBytes;
	private byte[] animFlagBytes;
	private byte[] colorTable;
	private short[] colorIds;
	private short[] colorOffsets;
	private byte[] fmoduleValues;
	private short[] fmoduleValuesWide;
	private int[] paletteCounts;
	int[] paletteDefaults;
	private int[] currentPalettes;
	private boolean effectAlpha;
	boolean effectBlend;
	private SpriteFrame[][] moduleImages;
	private int[][][] cachedFrameRgb;
	private byte[] fmoduleIndices;
	private short[] fmoduleOffsetsXWide;
	private short[] fmoduleOffsetsYWide;
	private byte[] fmoduleOffsetsX;
	private byte[] fmoduleOffsetsY;
	private byte[] fmoduleFlags;
	private short[][] moduleMaps;
	private short[][] moduleMapOffsetsWide;
	private byte[][] moduleMapOffsets;
	private Sprite[] frameMappingSprites;
	private byte[] frameMappingPaletteIds;
	private short[] frameMappingFrameOffsets;
	int flags;
	private int mappingFlags;
	private int[][][] imagePaletteData;
	private int paletteCount;
	private boolean mirrored;
	private SpriteFrame[][][] cachedFrameImages;
	private byte[][][] cachedFrameIndices;
	private byte[][] palIndexCache;
	private byte[] packedAttributes;
	private int[] moduleColors;
	short[][] charMapShort;
	short charMapShortSize;
	int[][] charMapInt;
	int charMapIntSize;
	private byte[] extraData;
	int moduleCount;
	private short[] animStarts;
	private short[] animFrameIds;
	private short[] animFrameTimes;
	private short[] animOffsetsX;
	private byte[] animFlags;
	private short[] animOffsetsY;
	byte imageCount = 1;
	private int moduleImageCacheId = -1;

	/** clipping detection */
	private static boolean detectClip(Graphics g, int x, int y, int w, int h) {
		// Width and height are scaled as percentages, e.g. width 40 at scale 150 becomes 60.
		boolean flag = true;
		int clipX = GLLib.getClipX(g, true);
		int clipY = GLLib.getClipY(g, true);
		int clipX2 = GLLib.getClipWidth(g, true);
		int clipY2 = GLLib.getClipHeight(g, true);
		if (GLLib.isFlagSet(18)) {
			int scaleX = GLLib.getScaleX();
			int scaleY = GLLib.getScaleY();
			w = w * scaleX / 100;
			h = scaleY * h / 100;
			if (GLLib.isPositionScaled()) {
				x = x * scaleX / 100;
				y = scaleX * y / 100;
			}
			int angle = GLLib.getRotation();
			// For angles that are not a multiple of the step, the rotated bounding box is tested
			// instead.
			if (angle % GLLib.rotationStep != 0) {
				GLLib.rotateSize(angle, w, h, frameBox);
				w = frameBox[0];
				h = frameBox[1];
			}
		}
		// Edges that only touch the clip rectangle still count as visible.
		if (x + w >= clipX && y + h >= clipY && x < clipX + clipX2 && y < clipY + clipY2)
			return flag;
		return false;
	}

	/** reads the frame module table and returns the offset after it */
	private int readFrameTable(int pos, byte[] data) {
		// The module count is little-endian, low byte first. A count of 0 allocates nothing and
		// returns pos + 2.
		int next = pos + 1;
		int low = data[pos] & 0xFF;
		int cursor = next + 1;
		int count = low + ((data[next] & 0xFF) << 8);
		pos = cursor;
		if (count > 0) {
			// Bit 0x200000 widens the module values to 2 bytes. Bit 0x40000 widens each X and Y
			// offset to 2 bytes. One entry is therefore 5 bytes with both bits clear and 8 bytes
			// with both set.
			if ((flags & 0x200000) != 0) {
				fmoduleValuesWide = new short[count];
			} else {
				fmoduleValues = new byte[count];
			}
			fmoduleIndices = new byte[count];
			if ((flags & 0x40000) != 0) {
				fmoduleOffsetsXWide = new short[count];
				fmoduleOffsetsYWide = new short[count];
			} else {
				fmoduleOffsetsX = new byte[count];
				fmoduleOffsetsY = new byte[count];
			}
			fmoduleFlags = new byte[count];
			for (int n = 0; n < count; n++) {
				if ((flags & 0x200000) != 0) {
					short[] values = fmoduleValuesWide;
					next = pos + 1;
					low = data[pos] & 0xFF;
					cursor = next + 1;
					values[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
				} else {
					byte[] values = fmoduleValues;
					next = pos + 1;
					values[n] = data[pos];
					cursor = next;
				}
				byte[] indices = fmoduleIndices;
				next = cursor + 1;
				indices[n] = data[cursor];
				if ((flags & 0x40000) != 0) {
					short[] offsetsX = fmoduleOffsetsXWide;
					cursor = next + 1;
					low = data[next] & 0xFF;
					next = cursor + 1;
					offsetsX[n] = ((short) (low + ((data[cursor] & 0xFF) << 8)));
					short[] offsetsY = fmoduleOffsetsYWide;
					cursor = next + 1;
					low = data[next] & 0xFF;
					next = cursor + 1;
					offsetsY[n] = ((short) (low + ((data[cursor] & 0xFF) << 8)));
				} else {
					byte[] offsetsX = fmoduleOffsetsX;
					cursor = next + 1;
					offsetsX[n] = data[next];
					byte[] offsetsY = fmoduleOffsetsY;
					next = cursor + 1;
					offsetsY[n] = data[cursor];
				}
				byte[] flagBytes = fmoduleFlags;
				cursor = next + 1;
				flagBytes[n] = data[next];
				pos = cursor;
			}
		}
		return pos;
	}

	/**
	 * Reads field 5 of the record at index * getFrameDataIndex().
	 */
	public static final int getFrameOriginY(short[] data, int index) {
		return data[(getFrameDataIndex() * index) + 5];
	}

	static void setSeparatorChar(char separator) {
		Sprite.separatorChar = separator;
	}

	public static void setSecondaryOption(boolean enabled) {
		secondaryOptionOff = !enabled;
	}

	private final boolean hasFrameDataEntry(int data) {
		GLLib.debugAssert(false,
				"ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
		return false;
	}

	public static int[] getFrameBox() {
		return frameBox;
	}

	/** reads the per-frame module counts and start offsets and returns the offset after them */
	private int readPaletteTable(int pos, byte[] data) {
		int count = 0;
		// The entry count is little-endian. Each entry is a 1-byte id, or a 2-byte id when bit
		// 0x80000 is set, followed by a 2-byte start offset. For example, 3 narrow entries take 9
		// bytes after the count.
		int next = pos + 1;
		int low = data[pos] & 0xFF;
		int cursor = next + 1;
		count = low + ((data[next] & 0xFF) << 8);
		if (count > 0) {
			if ((flags & 0x80000) != 0) {
				colorIds = new short[count];
			} else {
				colorTable = new byte[count];
			}
			colorOffsets = new short[count];
			pos = cursor;
			for (int n = 0; n < count; n++) {
				if ((flags & 0x80000) != 0) {
					short[] ids = colorIds;
					next = pos + 1;
					low = data[pos] & 0xFF;
					pos = next + 1;
					ids[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
				} else {
					colorTable[n] = data[pos];
					pos++;
				}
				short[] offsets = colorOffsets;
				next = pos + 1;
				low = data[pos] & 0xFF;
				pos = next + 1;
				offsets[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
			}
			return pos;
		} else {
			return cursor;
		}
	}

	public static final int getFrameOriginX(short[] data, int index) {
		return data[(getFrameDataIndex() * index) + 4];
	}

	private final Sprite getFrameMappingSprite(int frame) {
		GLLib.debugAssert(false,
				"ASprite.GetFrameMappingConfigSprite: you should enable sprite_useFrameMapping for using this functionality.");
		if (frameMappingSprites == null || frame >= frameMappingSprites.length) {
			GLLib.debugAssert(false,
					"ASprite.GetFrameMappingConfigSprite: frame mapping data is not set or it has not the correct size.");
		}
		return null;
	}

	public static void setGlobalOption(boolean enabled) {
		Sprite.globalOption = enabled;
	}

	private final int getFrameMappingPaletteId(int frame) {
		GLLib.debugAssert(false,
				"ASprite.GetFrameMappingConfigPaletteId: you should enable sprite_useFrameMapping for using this functionality.");
		if (frameMappingPaletteIds == null || frame >= frameMappingPaletteIds.length) {
			GLLib.debugAssert(false,
					"ASprite.GetFrameMappingConfigPaletteId: frame mapping data is not set or it has not the correct size.");
		}
		return 0;
	}

	/** reads the module maps (module remapping with optional offsets) and returns the offset after them */
	private int readModuleMaps(int pos, byte[] data) {
		short mapCount = GLLib.readShort(data, pos);
		int offset = pos + 2;
		moduleMaps = new short[mapCount][];
		if ((mappingFlags & 0x40000) != 0) {
			if ((mappingFlags & 0x80000) != 0) {
				moduleMapOffsetsWide = new short[mapCount][];
			} else {
				moduleMapOffsets = new byte[mapCount][];
			}
		}
		// Every map starts as the identity (module n to n), so only remapped modules appear in the
		// data.
		for (int map = 0; map < mapCount; map++) {
			if (moduleMaps[map] == null) {
				moduleMaps[map] = new short[moduleCount];
				for (int n = 0; n < moduleCount; n++) {
					moduleMaps[map][0xffff & n] = (short) n;
				}
			}
			// Offsets are stored interleaved as x then y at index source * 2, so the arrays hold
			// moduleCount * 2 entries.
			if ((mappingFlags & 0x40000) != 0) {
				if ((mappingFlags & 0x80000) != 0) {
					moduleMapOffsetsWide[map] = new short[moduleCount << 1];
				} else {
					moduleMapOffsets[map] = new byte[moduleCount << 1];
				}
			}
			short entryCount = GLLib.readShort(data, offset);
			offset += 2;
			// Each entry is 4 bytes for source and target, plus 4 bytes with wide offsets, 2 bytes
			// with narrow offsets, or nothing when bit 0x40000 is clear. Source must be below
			// moduleCount.
			for (int n = 0; n < entryCount; n++) {
				short source = GLLib.readShort(data, offset);
				offset += 2;
				short target = GLLib.readShort(data, offset);
				offset += 2;
				moduleMaps[map][0xffff & source] = target;
				if ((mappingFlags & 0x40000) != 0) {
					if ((mappingFlags & 0x80000) != 0) {
						short offsetX = GLLib.readShort(data, offset);
						offset += 2;
						short offsetY = GLLib.readShort(data, offset);
						offset += 2;
						moduleMapOffsetsWide[map][source << 1] = offsetX;
						moduleMapOffsetsWide[map][(source << 1) + 1] = offsetY;
					} else {
						moduleMapOffsets[map][source << 1] = data[offset++];
						moduleMapOffsets[map][(source << 1) + 1] = data[offset++];
					}
				}
			}
		}
		return offset;
	}

	public static final int getFrameFlags(short[] data, int index) {
		return data[(getFrameDataIndex() * index) + 6];
	}

	private boolean drawFrame(Graphics g, int frame, int x, int y, int transform) {
		int width = getFrameWidth(frame);
		int height = getFrameHeight(frame);
		// The getters are read crossed on purpose; without the rotate bit the swap below restores
		// offX to the X offset and offY to the Y offset.
		int offY = getFrameOffsetX(frame);
		int offX = getFrameOffsetY(frame);
		if ((transform & 4) == 0) {
			int swap = offX;
			offX = offY;
			offY = swap;
		}
		// A horizontal flip mirrors the left edge about the origin, e.g. offset 3 and width 10
		// become -13.
		if ((transform & 1) != 0) {
			offX = -offX - width;
		}
		if ((transform & 2) != 0) {
			offY = -offY - height;
		}
		int drawOffY;
		// For a 90° turn the old X offset becomes the Y offset and the X offset is taken from the
		// flipped Y, e.g. offY 2 and height 8 give offX -10.
		if ((transform & 4) != 0) {
			drawOffY = offX;
			offX = -offY - height;
		} else {
			drawOffY = offY;
		}
		int drawX = x + offX;
		int drawY = y + drawOffY;
		boolean drawn;
		// Off-screen frames are skipped but still report true, so callers cannot tell a clipped
		// frame from a drawn one.
		if (GLLib.isClipTestEnabled(g) && !detectClip(g, drawX, drawY, width, height)) {
			drawn = true;
		} else {
			if (GLLib.isFlagSet(18)) {
				int angle = GLLib.getRotation();
				GLLib.setPivotX(-offX);
				GLLib.setPivotY(-drawOffY);
				// The rotate bit is folded into the angle, so the scaled path draws with only the
				// flip bits.
				if ((transform & 4) != 0) {
					transform &= ~4;
					angle += 90 * GLLib.fullCircle / 360;
				}
				GLLib.rotateBox(GLLib.sin(GLLib.quarterTurn - angle), GLLib.sin(angle), width, height, frameBox);
				int boxW = frameBox[0];
				int boxH = frameBox[1];
				int scaleX = GLLib.getScaleX();
				int scaleY = GLLib.getScaleY();
				int scaledW = width * scaleX / 100;
				int scaledH = height * scaleY / 100;
				int scaledBoxW = boxW * scaleX / 100;
				int scaledBoxH = boxH * scaleY / 100;
				GLLib.rotatePoint(angle, scaledW >> 1, scaledH >> 1, frameBox);
				int centerX = frameBox[0];
				int centerY = frameBox[1];
				GLLib.rotatePoint(angle, scaledW, 0, frameBox);
				drawX = centerX - scaledBoxW / 2 + (scaleX * offX / 100 + x);
				drawY = centerY - scaledBoxH / 2 + y + scaleY * drawOffY / 100;
			}
			// Sources are tried in order: the cached image, then the palette RGB. The method
			// returns false only when both are missing.
			SpriteFrame image = getCachedFrame(frame, currentPalettes[0]);
			if (image != null) {
				if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0
						&& drawFrameWithEffects(g, frame, null, image, drawX, drawY, width, height, transform)) {
					drawn = true;
				} else if (transform == 0) {
					GLLib.drawImage(g, image, drawX, drawY, 20, false);
					drawn = true;
				} else {
					GLLib.drawRegion(g, image, 0, 0, width, height, flipTransformTable[transform & 7], drawX, drawY, 20,
							false);
					drawn = true;
				}
			} else {
				int[] rgb = getPaletteColors(frame, currentPalettes[0]);
				if (rgb != null) {
					// If the effects path declines the frame, it falls back to a plain RGB draw.
					if (!GLLib.effectsEnabled || (GLLib.effectFlags & 0xcd7e0) == 0
							|| !drawFrameWithEffects(g, frame, rgb, null, drawX, drawY, width, height, transform)) {
						GLLib.drawRgb(g, rgb, 0, width, drawX, drawY, width, height, !mirrored, true, transform, -1,
								true);
					}
					drawn = true;
				} else {
					drawn = false;
				}
			}
		}
		return drawn;
	}

	private final int getFrameMappingFrameOff(int frameIdx) {
		GLLib.debugAssert(false,
				"ASprite.GetFrameMappingConfigFrameOff: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.frameMappingFrameOffsets == null || frameIdx >= this.frameMappingFrameOffsets.length) {
			GLLib.debugAssert(false,
					"ASprite.GetFrameMappingConfigFrameOff: frame mapping data is not set or it has not the correct size.");
		}
		return 0;
	}

	public static final boolean isFeatureAvailable() {
		return false;
	}

	private final boolean isAnimated() {
		boolean animated = false;
		return animated;
	}

	private int getModuleExtra(int module, int index) {
		return 0;
	}

	/** number of entries per frame in the frame data tables */
	public static final int getFrameDataIndex() {
		return 5;
	}

	/** keeps the top bit and stores the low 7 bits of the value */
	private void setAttributeLowBits(int value, int index) {
		// Bit 7 is kept and the low bits are cleared, so the add acts as an OR, e.g. 0x85 with
		// value 0x13 becomes 0x93.
		packedAttributes[index] &= 0x80;
		packedAttributes[index] += value & 0x7f;
	}

	private final int getSequenceCount() {
		return 0;
	}

	public static void initPool(int pool, int size) {
		// Every id starts at -1. pool must index the static pool arrays.
		poolSizes[pool] = size;
		poolIds[pool] = new int[size];
		poolSprites[pool] = new Sprite[size];
		for (int n = 0; n < poolIds[pool].length; n++) {
			poolIds[pool][n] = -1;
		}
	}

	private int getNextPaletteSlot() {
		int count = -1;
		if (moduleImages != null) {
			count = moduleImages.length;
		}
		// Returns -1 when no module image cache exists.
		return count >= 0 ? findPaletteSlot(count) : count;
	}

	public SpriteFrame getCachedFrame(int frame, int palette) {
		SpriteFrame image;
		if (cachedFrameImages != null && cachedFrameImages[palette] != null) {
			// The current module map is shifted by one, so map -1 uses slot 0. The assert is
			// debug-only, so an unloaded map still fails on the index below.
			int mapIndex = getCurrentModuleMap() + 1;
			if (mapIndex >= cachedFrameImages[palette].length) {
				GLLib.debugAssert(false,
						new StringBuffer().append("GetFrameImage: module map ").append(mapIndex - 1)
						.append(" was not loaded the first time that was cached a frame for this sprite").toString());
			}
			image = cachedFrameImages[palette][mapIndex][frame];
		} else {
			image = null;
		}
		return image;
	}

	public final boolean isFrameCached(int frame, int palette) {
		boolean cached = false;
		// A frame counts as cached in any of three forms: an image per module map, RGB pixels, or
		// palette indices.
		int mapIndex = getCurrentModuleMap() + 1;
		if (cachedFrameImages != null && cachedFrameImages[palette] != null
				&& mapIndex >= cachedFrameImages[palette].length) {
			GLLib.debugAssert(false,
					new StringBuffer().append("IsFrameCached: module map ").append(mapIndex - 1)
					.append(" was not loaded the first time that was cached a frame for this sprite").toString());
		}
		return cachedFrameImages != null && cachedFrameImages[palette] != null
				&& cachedFrameImages[palette][mapIndex][frame] != null
				|| cachedFrameRgb != null && cachedFrameRgb[palette] != null && cachedFrameRgb[palette][frame] != null
				|| cachedFrameIndices != null && cachedFrameIndices[palette] != null
						&& cachedFrameIndices[palette][frame] != null ? true : cached;
	}

	public final int getPaletteCount(int image) {
		// Sprites with several images (bit 0x40000000) keep one palette count per image.
		return (flags & 0x40000000) != 0 ? paletteCounts[image] : paletteCount;
	}

	public int[] getPalIndexCachedFrameRGB(int frame, int palette) {
		if (frame < 0) {
			GLLib.debugAssert(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: frame ").append(frame)
					.append(" should not be negative.").toString());
		}
		if (palette < 0) {
			GLLib.debugAssert(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: palette index ").append(palette)
					.append(" should not be negative.").toString());
		}
		GLLib.debugAssert(false, "GetPalIndexCachedFrameRGB: you must enable sprite_usePaletteIndexCache to use this.");
		byte[] indices = palIndexCache[frame];
		int length = indices.length;
		// The buffer is shared and static, so each call overwrites the result of the previous
		// call. Only the first indices.length entries are valid.
		if (frameImageTemp == null) {
			frameImageTemp = new int[256];
		}
		if (getFrameWidth(frame) * getFrameHeight(frame) > 256) {
			GLLib.debugAssert(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: Frame WxH > _frame_image_temp.length (")
					.append(getFrameWidth(frame)).append(" x ").append(getFrameHeight(frame)).append(" = ")
					.append(getFrameWidth(frame) * getFrameHeight(frame)).append(" > ")
					.append(frameImageTemp.length)
					.append(")! Either decrease frame size or increase GLLibConfig.sprite_tmpFrameBufferSize!")
					.toString());
		}
		int[] colors = (int[]) getPaletteData(0, palette);
		while (--length >= 0) {
			// Indices are masked to 0..255 so bytes above 127 still pick palette entries instead
			// of going negative.
			frameImageTemp[length] = colors[indices[length] & 0xff];
		}
		return frameImageTemp;
	}

	public int getModuleColor(int module) {
		int color;
		// Modules of type 0, or a sprite with no color table, yield 0.
		if (getModuleType(module) != 0 && moduleColors != null) {
			if (isFlagEnabled(4194304) && usesPaletteColor(module)) {
				int image = getModuleSourceImage(module);
				int index = getModuleColorIndex(module);
				color = getPaletteColor(image, getCurrentPalette(image), index);
			} else {
				color = moduleColors[module];
			}
		} else {
			color = 0;
		}
		return color;
	}

	int getFrameExtra(int frame, int index) {
		return 0;
	}

	public void initModuleImageCache(int cacheId) {
		this.moduleImageCacheId = cacheId;
		// The cache is allocated once with the current paletteCount. Later calls only change the
		// id.
		if (moduleImages == null) {
			moduleImages = new SpriteFrame[paletteCount][];
			for (int n = 0; n < paletteCount; n++) {
				moduleImages[n] = new SpriteFrame[moduleCount];
			}
		}
	}

	/** looks a character up in the char map; 1 when it is not mapped */
	public int mapChar(int c) {
		// Buckets are chosen by c % size, e.g. c 65 with size 64 gives bucket 1. The first pair
		// sits at 0 and 1; other pairs are scanned from index 2 in steps of 2. An unmapped
		// character gives 1; a missing map gives 0.
		int pos = 2;
		int mapped = 0;
		if (charMapInt == null && charMapShort == null) {
			GLLib.debugPrint("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
		} else if (charMapInt != null) {
			int bucket = c % charMapIntSize;
			if (charMapInt[bucket][0] == c) {
				mapped = charMapInt[bucket][1];
			} else {
				int length = charMapInt[bucket].length;
				for (; pos < length && charMapInt[bucket][pos] != c; pos += 2) {}
				mapped = pos >= length ? 1 : charMapInt[bucket][pos + 1];
			}
		} else {
			int bucket = c % charMapShortSize;
			if (charMapShort[bucket][0] == c) {
				mapped = charMapShort[bucket][1];
			} else {
				int length = charMapShort[bucket].length;
				int entry;
				for (entry = 2; entry < length && charMapShort[bucket][entry] != c; entry += 2) {}
				if (entry >= length) {
					mapped = 1;
				} else {
					short[] row = charMapShort[bucket];
					entry++;
					mapped = row[entry];
				}
			}
		}
		return mapped;
	}

	public void setPaletteForAllImages(int palette) {
		byte count = this.imageCount;
		for (int image = 0; image < count; image++) {
			setImagePalette(image, palette);
		}
	}

	public void allocateImagePaletteData(int count) {
		if (imagePaletteData == null) {
			// 20 rows per image, the same limit as the one allocateExtraPalette asserts against.
			// Allocated only once.
			int[] dimensions = {count, 20};
			imagePaletteData = (int[][][]) Array.newInstance(int[].class, dimensions);
		}
	}

	public int getCurrentPalette(int image) {
		return currentPalettes[image];
	}

	public void buildUpToLastPalette(int first) {
		buildPaletteRange(first, paletteCount - 1);
	}

	public int allocateExtraPalette(int palette) {
		if (palette < 0) {
			GLLib.debugAssert(false,
					new StringBuffer().append("AllocateExtraPalette: invalid palette(").append(palette).append(") passed")
					.toString());
		}
		if (palette >= 20) {
			GLLib.debugAssert(false,
					"AllocateExtraPalette: Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
		}
		if ((flags & 0x40000000) != 0) {
			GLLib.debugAssert(false, "AllocateExtraPalette do not supported multiple images sprites");
		}
		// The new palette is built from image 0's default. paletteCount grows to palette + 1 only
		// when no slot is found and the palette lies past the current count.
		createPalette(0, palette, paletteDefaults[0]);
		if (findPaletteSlot(palette) < 0 && palette >= paletteCount) {
			paletteCount = palette + 1;
		}
		return palette;
	}

	public final int getFrameModuleIndex(int frame, int index) {
		return fmoduleIndices[colorOffsets[frame] + index] & 0xff;
	}

	/** frame module flags with the given flip and rotate bits applied */
	public final int getFrameModuleFlags(int frame, int index, int transform) {
		// Only the low 4 bits are used. The 3-bit transform is remapped in the order flip X, flip
		// Y, rotate, and bit 3 passes through. For example, flags 1 under a flip X become 0.
		int moduleFlags = fmoduleFlags[colorOffsets[frame] + index] & 0xf;
		if ((transform & 1) != 0) {
			moduleFlags = moduleFlags & ~7 | flipXTable[moduleFlags & 7];
		}
		if ((transform & 2) != 0) {
			moduleFlags = moduleFlags & ~7 | flipYTable[moduleFlags & 7];
		}
		return (transform & 4) != 0 ? moduleFlags & ~7 | rotateTable[moduleFlags & 7] : moduleFlags;
	}

	/** builds the module images for a palette, or copies them from another palette when copyFrom >= 0 */
	public void buildModuleImages(int palette, int first, int last, int copyFrom) {
		initPaletteCache(palette);
		if (useCustomPalette && customPalette != null) {
			initCustomPaletteCache(palette);
		}
		if (moduleCount != 0) {
			// A last of -1 means up to the final module.
			if (last == -1) {
				last = moduleCount - 1;
			}
			if ((flags & 0x1000008) != 0) {
				// Copying shares the same image objects with palette copyFrom; nothing is rebuilt.
				if (copyFrom >= 0) {
					for (; first <= last; first++) {
						moduleImages[palette][first] = moduleImages[copyFrom][first];
					}
				} else {
					for (; first <= last; first++) {
						int image = getModuleImageIndex(first);
						if (palette < getPaletteCount(image)) {
							// The image's palette is switched so that getModuleRgb decodes with
							// the palette being built.
							int previous = currentPalettes[image];
							currentPalettes[image] = palette;
							if (getModuleType(first) == 0) {
								int width = getModuleWidth(first);
								int height = getModuleHeight(first);
								int area = width * height;
								if (width > 0 && height > 0) {
									int[] rgb = getModuleRgb(first);
									if (rgb != null) {
										if (useCustomPalette && customPalette != null) {
											cacheModuleImageCustom(rgb, width, height, palette, first);
										} else {
											// Effects may resize the pixels, so the effect
											// output's dimensions are cached instead of the
											// module's.
											if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {
												rgb = GLLib.applyEffects(null, rgb, 0, 0, width, height, 0, effectAlpha,
														effectBlend, false);
												width = GLLib.effectWidth;
												height = GLLib.effectHeight;
											}
											cacheModuleImage(rgb, width, height, palette, first);
										}
										currentPalettes[image] = previous;
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
