package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;

public class Sprite {
    /**
     * Palette in the bits above 16, module index in the low 16 bits; it is written only while
     * modules are tracked.
     */
    static int lastModuleKey;
    private static int[][] cacheKeys;
    private static int[] cacheIds;
    private static int[] cacheOffsets;
    private static Sprite[][] cacheLayers;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static boolean frameMappingEnabled;
    private static boolean cacheEnabled;
    private static int[] sharedPixels;
    private static int[] sharedIndices;
    /**
     * Indexed by transform & 7, so it must keep exactly eight entries.
     */
    static final int[] flipTransformTable = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Each pair maps to itself, so applying the table twice returns the original value.
     */
    private static final int[] transformPairTable = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotateBuffer = new int[4];
    private static final boolean staticOption;
    private static int[] sharedValues;
    static boolean sharedFlag;
    static byte[] sharedBytes;
    static int minIndex;
    static int maxIndex;
    private static int boundsMode;
    private short[] moduleOffsets;
    private byte[] moduleBytes;
    private short[] frameModules;
    private byte[] frameFlags;
    private byte[] animFlags;
    private int[] paletteCounts;
    int[] paletteSizes;
    private int[] currentPalettes;
    private boolean flipHorizontal;
    boolean flipVertical;
    private int renderFlags;
    private short defaultValue;
    private int[] paletteMasks;
    private int[] cacheB;
    private int[][][] rgbCache;
    private SpriteFrame[][] cacheImages;
    private short[][] moduleMappings;
    private int currentMapping;
    byte[][] frameByteRowsList;
    int flags;
    private int[][][] frameAuxCache;
    private int paletteCount;
    private SpriteFrame[][] altCacheImages;
    private int[][] cachedHashes;
    private byte[] bitFlags;
    private int[] frameColors;
    private byte[] extraBytes;
    private char[] charBuffer;
    int lineOffset;
    int frameCount;
    private short[] animFrames;
    private short[] animOffsets;
    byte defaultLevel = 1;
    private int cacheSlot = -1;

    /**
     * Reads the palette block and then the per-frame byte data. This only happens when flag
     * 0x1000000 is set and bytes remain. It returns the position just past everything it consumed,
     * so callers must continue reading from the returned value.
     */
    private int loadHeader(int pos, byte[] data, int moduleSize, int totalChunkSize) {
        if ((flags & 0x1000000) != 0 && pos < data.length) {
            // Two bytes, low byte first; the same little-endian layout is used for every 16-bit
            // value read here.
            short pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));

            int colorRegionByteSize;
            // With flag 0x40000000 the number of colour regions comes from the stream and is also
            // kept in defaultLevel; otherwise there is exactly one region.
            if ((flags & 0x40000000) != 0) {
                defaultLevel = (byte) (data[pos++] & 255);
                colorRegionByteSize = defaultLevel;
            } else {
                colorRegionByteSize = 1;
            }

            paletteCounts = new int[colorRegionByteSize];
            // An existing paletteSizes array is reused, so it must already hold at least
            // colorRegionByteSize entries.
            if (paletteSizes == null) {
                paletteSizes = new int[colorRegionByteSize];
            }

            for (int i = 0; i < colorRegionByteSize; i++) {
                paletteCounts[i] = (data[pos++] & 255);
                // paletteCount keeps the largest palette count of any region; later sizing of
                // cacheImages relies on it covering every palette index.
                if (paletteCount < paletteCounts[i]) {
                    paletteCount = paletteCounts[i];
                }

                if (paletteCount > 20) {
                    GLLib.doAssert(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
                }

                paletteSizes[i] = (data[pos++] & 255);
                // a stored size of 0 stands for a full 256 colour palette
                if (paletteSizes[i] == 0) {
                    paletteSizes[i] = 256;
                }
                // frameAuxCache must be allocated before readPixelData stores decoded palettes
                // into row i.
                ensureAuxCache(colorRegionByteSize);
                pos = readPixelData(pos, data, pixelFormat, paletteSizes[i], i, moduleSize);
            }
            defaultValue = (short) (((data[pos++] & 255) + ((data[pos++] & 255) << 8)));

            // These values force flipHorizontal and flipVertical on, the same flags readPixelData
            // raises for non-opaque and partially transparent colours.
            if (defaultValue == -22976 || defaultValue == -24281 || defaultValue == -23978 || defaultValue == -23198) {
                flipHorizontal = true;
                flipVertical = true;
            }

            if (defaultValue == 25840 || defaultValue == -22976) {
                if (paletteMasks == null) {
                    paletteMasks = new int[colorRegionByteSize];
                    cacheB = new int[colorRegionByteSize];
                }

                // bit mask and bit count needed to index each palette
                for (int i = 0; i < colorRegionByteSize; i++) {
                    // The mask and bit count are derived from paletteSizes[i] - 1. For example,
                    // size 256 gives j = 255, eight shifts, mask 255 and 8 bits; size 5 gives mask
                    // 7 and 3 bits; size 1 gives mask 0 and 0 bits.
                    int j = paletteSizes[i] - 1;
                    paletteMasks[i] = 1;
                    cacheB[i] = 0;

                    while (j != 0) {
                        j >>= 1;
                        paletteMasks[i] <<= 1;
                        cacheB[i]++;
                    }

                    paletteMasks[i]--;
                }
            }

            if (frameCount > 0) {
                frameByteRowsList = new byte[frameCount][];

                for (int i = 0; i < frameCount; i++) {
                    int moduleSizeOffset;
                    // Flag 0x80 selects 32-bit frame sizes; otherwise each size is 16 bits, which
                    // limits a frame to 65535 bytes.
                    if ((flags & 0x80) != 0) {
                        moduleSizeOffset = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                                + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                    } else {
                        moduleSizeOffset = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        if (moduleSizeOffset < 0) {
                            String msg = "LoadingModules: module " + i + " size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags";
                            GLLib.doAssert(false, msg);
                        }
                    }

                    // Each frame gets its own array sized from the stream, and pos then skips
                    // exactly that many bytes.
                    frameByteRowsList[i] = new byte[moduleSizeOffset];
                    System.arraycopy(data, pos, getData(i), getOffsetAt(i, 0), moduleSizeOffset);
                    pos += moduleSizeOffset;
                }
            }
        }

        return pos;
    }

    /**
     * Decodes every palette of colour region f into ARGB ints in frameAuxCache[f][p]. It consumes
     * 4 bytes per colour for 8888 and 2 bytes per colour for the other formats. As a side effect
     * it sets flipHorizontal for any colour that is not fully opaque and flipVertical for partial
     * alpha.
     */
    private int readPixelData(int pos, byte[] data, int pixelFormat, int colorCount, int f, int moduleSize) {
        for (int p = 0; p < getPaletteForFrame(f); ++p) {
            frameAuxCache[f][p] = new int[colorCount];
            int[] pixels = frameAuxCache[f][p];

            if (pixelFormat == -30584) {
                // 8888
                for (int i = 0; i < colorCount; ++i) {
                    // The value is used directly as ARGB, with alpha in the top byte.
                    int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                    if ((0xff000000 & clr) != 0xff000000) {
                        this.flipHorizontal = true;
                        // Alpha strictly between 0 and 0xff also sets flipVertical.
                        if ((0xff000000 & clr) != 0) {
                            this.flipVertical = true;
                        }
                    }
                    pixels[i] = clr;
                }
            } else if (pixelFormat == 17476) {
                // 4444
                for (int i = 0; i < colorCount; ++i) {
                    short sp = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    if ((0xf000 & sp) != 0xf000) {
                        this.flipHorizontal = true;
                        if ((0xf000 & sp) != 0) {
                            this.flipVertical = true;
                        }
                    }
                    // Each 4-bit channel is repeated into both nibbles of its 8-bit channel. For
                    // example, 0xF8A3 becomes 0xFF88AA33.
                    pixels[i] = sp & 0xf | ((0xf000 & sp) << 16 | (0xf000 & sp) << 12 | (sp & 0xf00) << 12
                            | (sp & 0xf00) << 8 | (sp & 0xf0) << 8 | (sp & 0xf0) << 4 | (sp & 0xf) << 4);
                }
            } else if (pixelFormat == 21781) {
                // 1555
                for (int i = 0; i < colorCount; ++i) {
                    short clr = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    int alpha = 0xff000000;
                    // The top bit is the only alpha information, so a clear bit makes the colour
                    // fully transparent.
                    if ((0x8000 & clr) != 0x8000) {
                        alpha = 0;
                        this.flipHorizontal = true;
                    }
                    // Each 5-bit channel moves to the top of its 8 bits, leaving the low 3 bits
                    // zero. For example, 0xFFFF becomes 0xFFF8F8F8.
                    int argb = alpha | (clr & 0x7c00) << 9 | (clr & 0x3e0) << 6 | (clr & 0x1f) << 3;
                    // transparent magenta is stored as pure magenta
                    if (argb == 16253176) {
                        argb = 16711935;
                    }
                    pixels[i] = argb;
                }
            } else if (pixelFormat == 25861) {
                // 565, with magenta as the transparent colour
                for (int i = 0; i < colorCount; ++i) {
                    short clr = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    int alpha = 0xff000000;
                    // Only this one 16-bit value becomes transparent; every other colour is
                    // opaque.
                    if ((0xffff & clr) == 63519) {
                        alpha = 0;
                        this.flipHorizontal = true;
                    }
                    // Channel widths are 5, 6 and 5 bits. For example, 0xFFFF becomes 0xFFF8FCF8.
                    int argb = alpha | (0xf800 & clr) << 8 | (clr & 0x7e0) << 5 | (clr & 0x1f) << 3;
                    if (argb == 16253176) {
                        argb = 16711935;
                    }
                    pixels[i] = argb;
                }
            } else {
                String msg = "Sprite Pixel Format Error: Unsupported format! Format ID: 0x" + Integer.toHexString(pixelFormat);
                GLLib.doAssert(false, msg);
            }

            if (pixelFormat != -30584) {
                if (pixelFormat == -30712) {
                    GLLib.doAssert(false, "Sprite Pixel Format Error: Using 0888 but it is not enabled! Set sprite_usePixelFormat0888 to TRUE!");
                } else if (pixelFormat != 17476
                        && pixelFormat != 21781
                        && pixelFormat != 25861
                        && pixelFormat == 12803) {
                    GLLib.doAssert(false, "Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
                }
            }

            if (GLLib.isPaletteEffectEnabled()) {
                putCachedObject(f, p, GLLib.getPaletteEffect());
            }
        }
        return pos;
    }

    /**
     * Reads count values into dest starting at offset and returns the position after them.
     * Single-byte values are sign-extended, while two-byte values are read low byte first.
     */
    private int readShortArray(byte[] data, int pos, short[] dest, int offset, int count, boolean singleByte, boolean reserved) {
        int i = 0;
        while (i < count) {
            int target = i + offset;
            short value;
            if (singleByte) {
                value = (short) data[pos++];
            } else {
                value = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
            dest[target] = value;
            i++;
        }
        return pos;
    }

    private int indexOf(int[] array, int value) {
        return GLLib.searchArray(array, 0, array.length, value);
    }

    /**
     * Returns the second entry of record index, where records are getFrameStride() shorts long.
     */
    public static final int lookupShort(short[] data, int index) {
        return data[getFrameStride() * index + 1];
    }

    /**
     * Replaces bits 0-7 and keeps bits 8-15; anything above bit 15 is cleared. For example,
     * 0x12345 with b = 0x7F gives 0x237F.
     */
    private void setLowByte(byte b, int i) {
        this.frameColors[i] &= 0xff00;
        this.frameColors[i] += (b & 255);
    }

    /**
     * Arrays are only created when absent; existing ones are kept even if cnt differs.
     */
    private void allocateBuffers(int cnt) {
        if (this.bitFlags == null) {
            this.bitFlags = new byte[cnt];
            for (int i = 0; i < cnt; i++) {
                this.bitFlags[i] = 0;
            }
        }
        if (this.frameColors == null) {
            this.frameColors = new int[cnt];
        }
    }

    /**
     * Stores an image in a shared round-robin pool selected by the field cacheSlot (the parameter
     * of the same name is the module index). Nothing happens unless this sprite has a pool and the
     * entry is still empty.
     */
    private void putCachedObject(int cacheSlot, int c, Object object) {
        if (this.cacheSlot >= 0
                && this.cacheImages[this.currentPalettes[0]][cacheSlot] == null) {
            int id = cacheIds[this.cacheSlot];

            // evict the image that previously held this slot of the shared pool
            int currentCacheKey = cacheKeys[this.cacheSlot][id];
            int currentPalIdx = currentCacheKey >> 24;
            int currentFrameIdx = currentCacheKey & 16777215;

            if (currentCacheKey >= 0) {
                Sprite lastCachedSprite = cacheLayers[this.cacheSlot][id];
                if (lastCachedSprite != null) {
                    // Clearing the previous owner's entry keeps each pool position referenced by
                    // at most one sprite image.
                    lastCachedSprite.cacheImages[currentPalIdx][currentFrameIdx] = null;
                }
            }

            int key = ((cacheSlot & 16777215) + (this.currentPalettes[0] << 24));
            cacheKeys[this.cacheSlot][id] = key;
            cacheLayers[this.cacheSlot][id] = this;
            // The position advances and wraps at the pool size; with a size of 4, positions cycle
            // 0, 1, 2, 3, 0.
            cacheIds[this.cacheSlot] = (cacheIds[this.cacheSlot] + 1)
                    % cacheOffsets[this.cacheSlot];

            cacheImages[this.currentPalettes[0]][cacheSlot] = (SpriteFrame) object;
        }
    }

    private void storeBitmap(int index, SpriteFrame frame, int hash, int[] cache_b) {
        this.altCacheImages[this.currentPalettes[0]][index] = frame;

        this.cachedHashes[this.currentPalettes[0]][index] = indexOf(cache_b, hash);
    }

    private final void cacheObject(int cacheSlot, Object object) {
        putCachedObject(cacheSlot, 0, object);
    }

    /**
     * Draws one module, or with boundsMode 1 only grows the static bounds box. Scale values are
     * percentages.
     */
    private void paintModule(Graphics g, int module, int x, int y, int transform, int[] size) {
        // The mapped index is read as unsigned, so a stored -1 becomes 65535.
        int moduleIndex = currentMapping >= 0 ? moduleMappings[currentMapping][module] & 0xffff : module;
        if (GLLib.isOptionEnabled(18) && GLLib.isScaleEnabled()) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            // For example, scale 150 moves x = 10 to 15.
            x = scaleX * x / 100;
            y = y * scaleY / 100;
        }
        if (boundsMode == 3) {
            GLLib.doAssert(false, "PaintModule: Using OPERATION_MARK but sprite_useOperationMark is FALSE!");
        }
        int width = size[0];
        int height;
        int imageHeight = height = size[1];
        int drawWidth;
        int drawHeight;
        // a 90 degree rotation swaps the drawn width and height
        if ((transform & 4) != 0) {
            drawHeight = width;
            drawWidth = height;
        } else {
            drawHeight = height;
            drawWidth = width;
        }
        // Modules with a non-zero type are drawn as shapes rather than from pixel data.
        if (getModuleType(moduleIndex) != 0 && g != null) {
            if (GLLib.isOptionEnabled(18)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                drawWidth = scaleX * drawWidth / 100;
                drawHeight = drawHeight * scaleY / 100;
            }
            paintShapeModule(g, moduleIndex, drawWidth, drawHeight, x, y, transform);
        } else {
            if (GLLib.isOptionEnabled(18) && GLLib.getRotation() % GLLib.rotationStep != 0) {
                int angle = GLLib.getRotation();
                // The 90-degree bit is folded into the angle so the rotation path handles it as a
                // plain rotation.
                if ((transform & 4) != 0) {
                    transform &= ~4;
                    angle += 90 * GLLib.angleFullCircle / 360;
                }
                GLLib.getRotatedBounds(GLLib.sin(GLLib.angleQuarter - angle), GLLib.sin(angle), drawWidth, drawHeight, rotateBuffer);
                int rotatedWidth = rotateBuffer[0];
                int rotatedHeight = rotateBuffer[1];
                int pivotX = GLLib.getPivotX();
                int pivotY = GLLib.getPivotY();
                int scaledPivotX = pivotX * GLLib.getScaleX() / 100;
                int scaledPivotY = pivotY * GLLib.getScaleY() / 100;
                drawWidth = GLLib.getScaleX() * drawWidth / 100;
                drawHeight = GLLib.getScaleY() * drawHeight / 100;
                int scaledRotatedWidth = GLLib.getScaleX() * rotatedWidth / 100;
                int scaledRotatedHeight = GLLib.getScaleX() * rotatedHeight / 100;
                // move the rotated box so that it turns around the pivot
                GLLib.rotatePoint(angle, (drawWidth >> 1) - scaledPivotX, (drawHeight >> 1) - scaledPivotY, rotateBuffer);
                x += rotateBuffer[0] - scaledRotatedWidth / 2 + scaledPivotX;
                y += rotateBuffer[1] - scaledRotatedHeight / 2 + scaledPivotY;
            }
            if (boundsMode == 1) {
                // only measure the bounding box, nothing is drawn
                if (GLLib.isOptionEnabled(18)) {
                    int scaleX = GLLib.getScaleX();
                    int scaleY = GLLib.getScaleY();
                    drawWidth = drawWidth * scaleX / 100;
                    drawHeight = drawHeight * scaleY / 100;
                }
                // Type 5 modules are centred on x and y, so the box is shifted back by half its
                // size.
                if (getModuleType(moduleIndex) == 5) {
                    x -= drawWidth >> 1;
                    y -= drawHeight >> 1;
                }
                if (x < boundsMinX) {
                    boundsMinX = x;
                }
                if (y < boundsMinY) {
                    boundsMinY = y;
                }
                if (x + drawWidth > boundsMaxX) {
                    boundsMaxX = x + drawWidth;
                }
                if (y + drawHeight > boundsMaxY) {
                    boundsMaxY = y + drawHeight;
                }
            } else if (drawWidth > 0 && drawHeight > 0 && (!GLLib.hasClip(g) || isInClip(g, x, y, drawWidth, drawHeight))) {
                int[] rgb = null;
                SpriteFrame image = null;
                if ((flags & 0x1000008) != 0) {
                    if (cacheImages != null && cacheImages[currentPalettes[0]] != null) {
                        image = cacheImages[currentPalettes[0]][moduleIndex];
                    }
                    if (rgbCache != null && rgbCache[currentPalettes[0]] != null) {
                        rgb = rgbCache[currentPalettes[0]][moduleIndex];
                    }
                    if ((renderFlags & 8) != 0) {
                        GLLib.doAssert(false,
                                "PaintModule: Using FLAG_USE_PAL_INDEX_CACHE but sprite_usePaletteIndexCache is FALSE!");
                    }
                    // flipHorizontal is set whenever a palette holds a non-opaque colour, so it
                    // doubles as the alpha flag here.
                    boolean hasAlpha = this.flipHorizontal;
                    if (image == null) {
                        if (rgb == null) {
                            if (GLLib.fxEnabled && (GLLib.fxFlags & 0xcd7e0) != 0) {}
                            rgb = decodeTile(moduleIndex);
                        }
                        if (rgb == null) {
                            return;
                        }
                        if (isTrackingModules()) {
                            // The palette goes in the bits above 16 and the module index in the
                            // low 16 bits.
                            lastModuleKey = currentPalettes[0] << 16 | moduleIndex;
                        }
                        if (GLLib.fxEnabled && (GLLib.fxFlags & 0xcd7e0) != 0) {
                            boolean drawnByEffect;
                            if (GLLib.fxEnabled && (GLLib.fxFlags & 0xcd7e0) != 0) {
                                if (beginModuleEffect(g, moduleIndex, x, y, transform)) {
                                    return;
                                }
                                int effectTransform = transform;
                                rgb = GLLib.applyEffects(g, rgb, x, y, width, height, transform, hasAlpha, flipVertical, true);
                                if (endModuleEffect(g, moduleIndex, x, y, rgb, effectTransform) || rgb == null) {
                                    return;
                                }
                                hasAlpha = GLLib.fxHasAlpha;
                                x = GLLib.fxX;
                                y = GLLib.fxY;
                                width = GLLib.fxWidth;
                                height = GLLib.fxHeight;
                                GLLib.drawRGB(g, rgb, 0, width, x, y, width, height, hasAlpha, hasAlpha, 0, -1, false);
                                drawnByEffect = true;
                                drawWidth = width;
                                transform = 0;
                                drawHeight = height;
                            } else {
                                drawnByEffect = false;
                            }
                            // With a cache pool, the decoded pixels become an image that is cached
                            // and then drawn. Without one, they are drawn straight from the pixel
                            // array.
                            if (cacheSlot >= 0) {
                                if (cacheImages == null) {
                                    cacheImages = new SpriteFrame[paletteCount][];
                                    for (int i = 0; i < paletteCount; i++) {
                                        cacheImages[i] = new SpriteFrame[frameCount];
                                    }
                                }
                                SpriteFrame created;
                                // drawWidth and drawHeight are already swapped for a 90-degree
                                // transform, so swapping them back creates the image at its stored
                                // size.
                                if ((transform & 4) != 0) {
                                    created = GLLib.createRGBImage(rgb, drawHeight, drawWidth, this.flipHorizontal);
                                } else {
                                    created = GLLib.createRGBImage(rgb, drawWidth, drawHeight, this.flipHorizontal);
                                }
                                cacheObject(moduleIndex, created);
                                // flipTransformTable converts the sprite transform into the
                                // transform passed to drawRegion.
                                if (!drawnByEffect && checkImageDraw(created, x, y, drawWidth, drawHeight, flipTransformTable[transform & 7], 0, 0)) {
                                    // 20 anchors at the top left corner
                                    if (flipTransformTable[transform & 7] == 0) {
                                        GLLib.drawImage(g, created, x, y, 20, false);
                                        return;
                                    }
                                    if ((transform & 4) != 0) {
                                        GLLib.drawRegion(g, created, 0, 0, drawHeight, drawWidth, flipTransformTable[transform & 7], x, y, 20, false);
                                        return;
                                    }
                                    GLLib.drawRegion(g, created, 0, 0, drawWidth, drawHeight, flipTransformTable[transform & 7], x, y, 20, false);
                                }
                                return;
                            }
                            if (!drawnByEffect) {
                                GLLib.drawRGB(g, rgb, 0, width, x, y, width, height, hasAlpha, hasAlpha, transform, -1, true);
                            }
                            return;
                        }
                        if ((transform & 4) != 0) {
                            image = GLLib.createRGBImage(rgb, drawHeight, drawWidth, this.flipHorizontal);
                        } else {
                            image = GLLib.createRGBImage(rgb, drawWidth, drawHeight, this.flipHorizontal);
                        }
                    }
                    if (GLLib.fxEnabled && (GLLib.fxFlags & 0xcd7e0) != 0) {
                        if (!beginModuleEffect(g, moduleIndex, x, y, transform)) {
                            int[] effectRgb = GLLib.applyImageEffects(g, image, x, y, width, height, transform, hasAlpha, flipVertical, true);
                            if (!endModuleEffect(g, moduleIndex, x, y, effectRgb, transform) && effectRgb != null) {
                                boolean effectAlpha = GLLib.fxHasAlpha;
                                int effectX = GLLib.fxX;
                                int effectY = GLLib.fxY;
                                int effectWidth = GLLib.fxWidth;
                                GLLib.drawRGB(g, effectRgb, 0, effectWidth, effectX, effectY, effectWidth, GLLib.fxHeight, effectAlpha, true, 0, -1, true);
                            }
                        }
                    } else {
                        cacheObject(moduleIndex, image);
                        if (checkImageDraw(image, x, y, width, imageHeight, flipTransformTable[transform & 7], 0, 0)) {
                            if (flipTransformTable[transform & 7] == 0) {
                                GLLib.drawImage(g, image, x, y, 20, false);
                            } else {
                                GLLib.drawRegion(g, image, 0, 0, width, imageHeight, flipTransformTable[transform & 7], x, y, 20, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the text four times, offset by one pixel diagonally, using outline colours in minIndex
     * and maxIndex. The static drawing state is saved first and restored at the end, so the
     * caller's settings survive.
     */
    private void paintOutline(Graphics g, String s, char[] ac, int x, int y, int outlineColor, int outlineColor2, int length) {
        boolean frameMappingCache = frameMappingEnabled;
        boolean byteCache = cacheEnabled;
        cacheEnabled = false;
        int defaultPal = getDefaultPalette();
        this.resetFrames(length);

        setFrameMappingEnabled(false);
        setFrameCacheOff(false);
        // These statics must be restored after the four passes, or later text would keep the
        // outline colours.
        int _minIndex = minIndex;
        int _maxIndex = maxIndex;
        minIndex = outlineColor;
        maxIndex = outlineColor2;
        // draw the text once per diagonal neighbour to form the outline
        paintTextLayout(g, s, ac, x - 1, y - 1, 0, -1, false, false, true);
        paintTextLayout(g, s, ac, x - 1, y + 1, 0, -1, false, false, true);
        paintTextLayout(g, s, ac, x + 1, y + 1, 0, -1, false, false, true);
        paintTextLayout(g, s, ac, x + 1, y - 1, 0, -1, false, false, true);
        minIndex = _minIndex;
        maxIndex = _maxIndex;
        setFrameCacheOff(!byteCache);

        setFrameMappingEnabled(frameMappingCache);
        this.resetFrames(defaultPal);
    }

    /**
     * Sets or clears bit 7 only and keeps bits 0-6. For example, 0x05 with true becomes 0x85.
     */
    private void setFlagBit(boolean enabled, int index) {
        this.bitFlags[index] &= 0x7F;
        this.bitFlags[index] = ((byte) (((enabled ? 1 : 0) << 7) + this.bitFlags[index]));
    }

    public static void setCustomGraphics(int[] packedPixels, int width, int height, int pixelFormat) {
        GLLib.logError("SetGraphics: Trying to set a custom pixel graphics context but sprite_allowPixelArrayGraphics is not enabled!!");
    }
}
