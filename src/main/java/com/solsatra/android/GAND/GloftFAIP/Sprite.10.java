package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;

public class Sprite {
    // ===== Transform tables =====
    private static final int[] flipHorizontalMap = {1, 0, 3, 2, 6, 7, 4, 5};
    /**
     * Gives the transform after one more vertical mirror. Applying it twice also returns the start
     * value, e.g. 4 -> 5 -> 4.
     */
    private static final int[] flipVerticalMap = {2, 3, 0, 1, 5, 4, 7, 6};
    /**
     * Gives the transform after one more rotation. This is not an involution: four steps return
     * the start, e.g. 0 -> 4 -> 3 -> 7 -> 0.
     */
    private static final int[] rotateMap = {4, 5, 6, 7, 3, 2, 1, 0};
    /**
     * Shared by every Sprite, so two draws that overlap in time overwrite each other's module
     * width and height.
     */
    private static int[] tempIntBuffer = new int[4];
    private static char[] charBuffer2;
    private static byte[] pixelBuffer;
    private static int[] frameIndexMap;
    private static int[] workBuffer;
    private static int[] swapBuffer;

    // ===== Static flags =====
    static boolean drawEnabled = true;
    static int cacheKey;
    private static boolean frameMappingEnabled;
    private static boolean cacheEnabled;
    private static int boundsMode;
    private static final boolean debugFlag;

    // ===== Data tables =====
    private short[] frameIndices;
    private byte[] byteData;
    private short[] frameBoxesShort;
    private byte[] frameDataByteB;
    private short[] frameDataShort;
    private byte[] frameAlpha;
    private short[] frameXOffsets, frameYOffsets;
    private byte[] frameDataShortLo;
    byte[] paletteIndexBytes;
    private byte[] frameBytes;
    private byte[] colorTable;
    private short[] colorIds;
    private short[] colorOffsets;
    private byte[] auxFlags;
    private short[] auxIds;
    private int[] paletteCounts;
    int[] paletteSizes;
    private int[] currentPalettes;
    private boolean flipHorizontal;
    boolean flipVertical;
    private int renderFlags;

    // ===== Image/cache tables =====
    private CachedImage[][][] moduleCacheImages3D;
    private CachedImage[][] cacheImages;
    private byte[][] extraFlags;
    private short[] frameOffsetsX2, frameOrigins;
    private byte[] frameMappingData, boundsBytes;
    private short[][] chunkIds, chunkOffsets; // module mappings
    private byte[][] chunkFlags;
    private int activePalette;
    int flags;
    private int featureFlags;

    // ===== Frame arrays =====
    private int[][][] frameAuxCache;
    private int paletteCount;
    private CachedImage[][] altCacheImages, altCacheImages2;
    private byte[] bitFlags;
    private byte[] frameIndexBytes;
    private byte[] markingBytes;

    // ===== Buffers =====
    private byte[] animationData;
    private char[] charBuffer;

    // ===== Misc =====
    int scaledHeight, lineOffset, scaledDepth, scaledMaxWidth;
    private int baseSpacing;
    int frameCount;
    private byte[] layerTypes, extraBytes;
    private short[] frameDataR, extraShorts, frameDataT, frameDataU;
    private byte[] bytesV, frameBytesW;
    private short[] frameDataX, frameShortsY;

    private byte[] bytesZ;
    private int bufferStart = 0;
    private int bufferEnd = 0;
    byte defaultLevel = 1;
    private int alphaScale = -1;

    public void drawFrame(Graphics g, int animId, int frame, int x, int y, int mirror) {
        int idx = getFrameIndex(animId, frame);
        int flag = getModuleFlag(idx);
        int rawModule = getModuleIndex(idx);

        // apply per-frame palette if enabled
        if ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
            currentPalettes[0] = paletteIndexBytes[idx] & 0xFF;
        }

        int pixelOffsetX = 0;
        int pixelOffsetY = 0;
        int module;
        int modW = 0;
        int modH = 0;

        if ((flag & 0x10) != 0 || activePalette < 0) {
            module = rawModule;
        } else {
            // apply palette-based pixel offsets if enabled
            if ((featureFlags & 0x40000) != 0) {
                if ((featureFlags & 0x80000) != 0) {
                    // Offsets hold an (x, y) pair per module, at entries 2m and 2m+1. For example,
                    // module 3 reads entries 6 and 7.
                    pixelOffsetX = chunkOffsets[activePalette][rawModule << 1];
                    pixelOffsetY = chunkOffsets[activePalette][(rawModule << 1) + 1];
                } else {
                    // This uses the same pair layout with signed bytes, so offsets stay within
                    // -128..127.
                    pixelOffsetX = chunkFlags[activePalette][rawModule << 1];
                    pixelOffsetY = chunkFlags[activePalette][(rawModule << 1) + 1];
                }
            }
            // The mapped id is read unsigned, which allows ids up to 65535.
            module = chunkIds[activePalette][rawModule] & 0xFFFF;
        }

        // Nested frames keep modW and modH at 0, so mirroring and rotation only negate or swap
        // their offsets.
        if ((flag & 0x10) == 0) {
            modW = getModuleX(module);
            modH = getModuleY(module);
        }

        int offsetX = pixelOffsetX + getFrameX(idx);
        int offsetY = pixelOffsetY + getFrameY(idx);
        int widthSwap;
        int heightSwap;

        // bit 2 swaps the module's width and height
        if ((flag & 4) != 0) {
            heightSwap = modW;
            widthSwap = modH;
        } else {
            heightSwap = modH;
            widthSwap = modW;
        }

        // Global mirror/flip handling
        // Mirror bit 1: flip horizontally
        if ((mirror & 1) != 0) {
            // Only the three transform bits are replaced. Bits 0xF8, including the nested-frame
            // bit 0x10, pass through unchanged.
            int bottomLeft = flag & 0xF8;        // upper bits (keep)
            int oldFlip = flag & 0x07;           // current flip bits in flag
            int newFlip = flipHorizontalMap[oldFlip];
            flag = bottomLeft | newFlip;
            // Mirroring about the anchor maps the span [offsetX, offsetX+w) to [-offsetX-w,
            // -offsetX). For example, offset 5 with width 10 becomes -15.
            offsetX = -offsetX - widthSwap;
        }

        // Mirror bit 2: flip vertically
        if ((mirror & 2) != 0) {
            int bottomLeft = flag & 0xF8;
            int oldFlip = flag & 0x07;
            int newFlip = flipVerticalMap[oldFlip];
            flag = bottomLeft | newFlip;
            // This is the vertical counterpart of the horizontal mirror. For example, offset -8
            // with height 6 becomes 2.
            offsetY = -offsetY - heightSwap;
        }

        // Mirror bit 4: rotate the flip bits and swap offsets
        if ((mirror & 4) != 0) {
            // Rotation maps (x, y) to (-y-h, x), with h taken before rotation. For example, (4, 2)
            // with h 6 becomes (-8, 4).
            int bottomLeft = flag & 0xF8;
            int oldFlip = flag & 0x07;
            int newFlip = rotateMap[oldFlip];
            flag = bottomLeft | newFlip;

            // With feature 18 on, offsets are rotated only when the counter is a multiple of
            // GLLib.counterModulus. On other counts they are handed to GLLib below.
            if (!GLLib.isFeatureEnabled(18) || GLLib.getCounter() % GLLib.counterModulus == 0) {
                // rotate offsets
                int tmp = -offsetY - heightSwap;
                offsetY = offsetX;
                offsetX = tmp;
            }
        }

        if (GLLib.isFeatureEnabled(18) && boundsMode != 1) {
            if (GLLib.getCounter() % GLLib.counterModulus != 0) {
                GLLib.setOffsetX(-offsetX);
                GLLib.setOffsetY(-offsetY);
            }
            if (!GLLib.isUnscaled()) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                // Scale is in percent and integer division truncates toward zero. For example, 30
                // at 150 gives 45, and -7 at 150 gives -10.
                offsetX = (offsetX * scaleX) / 100;
                offsetY = (offsetY * scaleY) / 100;
            }
        }

        // Final draw at base anchor
        int drawX = x + offsetX;
        int drawY = y + offsetY;

        // Bit 4: the element is a nested frame, otherwise a module
        if ((flag & 0x10) != 0) {
            if (getDrawMode() == 2 || getDrawMode() == 0) {
                // flag & 0x0F also carries bit 3, which becomes the mirror argument of the nested
                // draw.
                drawLayer(g, module, drawX, drawY, flag & 0x0F);
            }
        } else if (getDrawMode() == 1 || getDrawMode() == 0 || bufferStart > 1) {
            drawFrameWithPalette(g, rawModule, drawX, drawY, flag & 0x0F, modW, modH);
        }
    }

    public void drawFrameWithPalette(Graphics g, int module, int x, int y, int transform, int modW, int modH) {
        tempIntBuffer[0] = modW;
        tempIntBuffer[1] = modH;
        paintFrame(g, module, x, y, transform, tempIntBuffer);
    }

    public void setAltPaletteMode(boolean enable) {
        if (enable) {
            renderFlags |= 4;
        } else {
            renderFlags &= ~4;
        }
    }

    /**
     * pixels must hold at least w*h ARGB values. A single pixel that is not fully opaque makes the
     * image carry alpha, and w*h of 0 gives no alpha.
     */
    public void setCacheImage(int[] pixels, int w, int h, int dim8, int idx) {
        boolean hasAlpha = false;
        int n = w * h;

        for (int i = 0; i < n; i++) {
            if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                hasAlpha = true;
                break;
            }
        }

        cacheImages[dim8][idx] = GLLib.createRGBImage(pixels, w, h, hasAlpha);
    }

    public boolean hasCharacter(char ch) {
        boolean found = false;
        if (charBuffer != null) {
            for (int i = 0; i < charBuffer.length; i++) {
                if (ch == charBuffer[i]) {
                    return true;
                }
            }
        }
        return found;
    }

    public int getPaletteIndexAt(int animId, int frame) {
        return getModuleIndex(getFrameIndex(animId, frame));
    }

    /**
     * Gives each target entry that has nonzero alpha and an RGB other than 0xFF00FF the mask
     * palette's red channel as its alpha. The mask palette needs at least as many entries as the
     * target.
     */
    public void modifyPaletteAlpha(int k, int targetPal, int maskPal) {
        int i;
        if (targetPal < 0) {
            GLLib.assertTrue(false, "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }

        if (targetPal >= paletteCount) {
            GLLib.assertTrue(false, new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ")
                    .append(targetPal)
                    .toString());
        }

        if (maskPal < 0) {
            GLLib.assertTrue(false, "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }

        if (maskPal >= paletteCount) {
            GLLib.assertTrue(false, new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ")
                    .append(maskPal)
                    .toString());
        }

        // These two fields are what setPaletteBoth later passes to applyPalette.
        flipHorizontal = true;
        flipVertical = true;
        int[] targetArr = (int[]) getPaletteData(k, targetPal);
        int[] maskArr = (int[]) getPaletteData(k, maskPal);

        for (i = 0; i < targetArr.length; ++i) {
            if ((targetArr[i] & 0xFFFFFF) != 0xFF00FF && (targetArr[i] >> 24) != 0) {
                targetArr[i] &= 0xFFFFFF;
                // Shifting red by 8 moves it into the alpha byte. For example, 0x00400000 becomes
                // 0x40000000.
                targetArr[i] |= ((maskArr[i] & 0xFF0000) << 8);
            }
        }
    }

    public final void drawLayer(Graphics g, int moduleIndex, int x, int y, int transform) {
        drawModule(g, moduleIndex, x, y, transform);
    }

    public void drawFrameScaled(Graphics g, int animId, int frame, int x, int y, int scale) {
        renderFrame(g, animId, frame, x, y, scale, scale, false);
    }

    public int getPaletteSize() {
        int size = 0;
        if ((flags & 0x80000) != 0) {
            if (colorIds != null) {
                size = colorIds.length;
            }
        } else if (colorTable != null) {
            size = colorTable.length;
        }
        return size;
    }

    int getCharWidth(char ch) {
        // A space uses the scaled width. Every other character uses the unscaled x of its frame's
        // first element.
        return ch == ' ' ? getScaledMaxWidth() : getFrameXOffset(getCharIndex(ch), 0);
    }

    public int getFrameFlags(int animId, int frame) {
        return getModuleFlag(getFrameIndex(animId, frame));
    }

    /**
     * Walks the elements of frame paletteId and recurses into nested frames. It creates a cache
     * image for each module and palette pair that has none yet.
     */
    public void buildFrameCache(int animId, int paletteId, int chunkIndex) {
        boolean oldDrawEnabled = drawEnabled;

        int frameCount = getModuleFrameCount(paletteId);
        for (int i = 0; i < frameCount; i++) {
            int animValue = getPaletteIndexAt(paletteId, i);
            int moduleIndex = animValue;
            if ((getFrameFlags(paletteId, i) & 0x10) != 0) {
                buildFrameCache(animId, moduleIndex, chunkIndex);
            } else {
                if (chunkIndex >= 0) {
                    if (chunkIds == null) {
                        GLLib.assertTrue(false, "BuildFrameCacheImages: Module Mappings are null!");
                    }
                    if (chunkIndex >= 16) {
                        GLLib.assertTrue(false, new StringBuffer()
                                .append("BuildFrameCacheImages: Module Mapping ")
                                .append(chunkIndex)
                                .append(" is out of range!")
                                .toString());
                    }
                    if (chunkIds[chunkIndex] == null) {
                        GLLib.assertTrue(false, new StringBuffer()
                                .append("BuildFrameCacheImages: Module Mapping for ")
                                .append(chunkIndex)
                                .append(" is null!")
                                .toString());
                    }
                    animValue = chunkIds[chunkIndex][animValue] & 0xFFFF;
                }
                // The per-element palette is used only when flags bit 0x4000 is set and
                // renderFlags bit 0x10 is clear. Otherwise animId serves as the palette.
                int key2 = ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0)
                        ? getFrameAnchor(paletteId, i)
                        : animId;
                if (getCacheImage(animValue, key2) == null) {
                    remapPalette(key2, animValue, animValue, -1);
                }
            }
        }
    }

    public void drawModule(Graphics g, int moduleIndex, int x, int y, int anchor) {
        // Counts nesting depth for drawFrame, so the decrement at the end must run on every exit.
        bufferStart++;

        int count = getModuleFrameCount(moduleIndex);
        if (count > 0) {
            if (isCompressed()) {
                cacheKey = 0x0FFFFFFF;
            }

            int i;
            for (i = 0; i < count; i++) {
                drawFrame(g, moduleIndex, i, x, y, anchor);
            }

            if (isCompressed()) {
                cacheKey = 0x0FFFFFFF;
            }
        }

        bufferStart--;
    }

    public int getFrameCount() {
        return bytesZ != null ? bytesZ.length : 0;
    }

    public int getFrameIndex(int animId, int frameIdx) {
        // The + binds tighter than &, so the sum wraps to 16 bits. For example, 65535 + 2 gives 1.
        return frameIndices[animId] + frameIdx & 0xFFFF;
    }

    void releaseUnmarkedModuleData(boolean flag) {
        GLLib.assertTrue(false,
                "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!");
        if (markingBytes == null) {
            GLLib.assertTrue(false,
                    "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!");
        }
    }

    public int getFrameAnchor(int animId, int frameIdx) {
        int maxFrames;
        if ((flags & 0x4000) != 0) {
            maxFrames = getFrameIndex(animId, frameIdx);
            return paletteIndexBytes[maxFrames];
        } else {
            maxFrames = getDefaultPalette();
        }
        return maxFrames;
    }

    public void drawModuleAt(Graphics g, int moduleIndex, int x, int y, int transform) {
        int modWidth = getModuleX(moduleIndex);
        int modHeight = getModuleY(moduleIndex);

        tempIntBuffer[0] = modWidth;
        tempIntBuffer[1] = modHeight;

        paintFrame(g, moduleIndex, x, y, transform, tempIntBuffer);
    }

    public final int getFrameXOffset(int frameIndex, int mirror) {
        // The second argument is added to the frame's first element index, so it selects the n-th
        // element of the frame.
        return getFrameX(frameIndices[frameIndex] + mirror);
    }

    public boolean hasSpriteFlag(int flag) {
        return (featureFlags & flag) != 0;
    }

    public final int getPaletteIndex(int paletteIndex) {
        // With flags bit 0x80000 set, ids come from the 16-bit table and are read signed.
        // Otherwise they come from bytes read unsigned.
        return (flags & 0x80000) != 0 ? colorIds[paletteIndex] : colorTable[paletteIndex] & 0xFF;
    }

    public final int getFrameYOffset(int frameIndex, int mirror) {
        return getFrameY(frameIndices[frameIndex] + mirror);
    }

    public boolean hasPaletteData() {
        return altCacheImages != null || altCacheImages2 != null;
    }

    public final int getModuleFrameCount(int moduleIndex) {
        return bytesZ[moduleIndex] & 0xFF;
    }

    public int getModulePixel(int pixelIndex, int animId) {
        int offset = colorOffsets[pixelIndex] + animId;
        // colorOffsets gives the start of the pixel's run. Flags bit 0x200000 selects 16-bit
        // entries over unsigned bytes.
        return (flags & 0x200000) != 0 ? auxIds[offset] : auxFlags[offset] & 0xFF;
    }

    /**
     * Reads the y offsets of elements 0..2 of frame 0. For example, y0 = -10 and y1 = 4 give
     * baseSpacing 10 and scaledHeight 14.
     */
    public void computeBounds() {
        baseSpacing = -getFrameYOffset(0, 0);
        scaledHeight = getFrameYOffset(0, 1) + baseSpacing;
        computeWidth();
        computeAdvance();
    }

    public final int getScaledWidth() {
        // alphaScale is fixed point with 256 as 1.0, and -1 means unscaled. For example, 20 at 128
        // gives 10.
        return alphaScale >= 0 ? lineOffset * alphaScale >> 8 : lineOffset;
    }

    public final int getModuleFlags(int moduleIndex) {
        // The top bit is dropped, so results stay within 0..127.
        return bitFlags != null ? bitFlags[moduleIndex] & 0x7F : 0;
    }

    public CachedImage getCacheImage(int animId, int paletteId) {
        // Tries cacheImages first, then layer 0 of moduleCacheImages3D. Out-of-range indices give
        // null instead of throwing.
        return cacheImages != null && paletteId >= 0 && paletteId < cacheImages.length && cacheImages[paletteId] != null
                && animId >= 0 && animId < cacheImages[paletteId].length
                        ? cacheImages[paletteId][animId]
                        : moduleCacheImages3D != null && paletteId >= 0 && paletteId < moduleCacheImages3D.length
                                && moduleCacheImages3D[paletteId] != null && animId >= 0
                                && animId < moduleCacheImages3D[paletteId].length
                                        ? moduleCacheImages3D[paletteId][animId][0]
                                        : null;
    }

    public final int getModuleX(int moduleIndex) {
        return frameDataT[moduleIndex] & 0xFFFF;
    }

    public Object getPaletteData(int paletteID, int colorIndex) {
        // An out-of-range colorIndex gives null, but paletteID itself is not range-checked.
        return colorIndex >= 0 && colorIndex < getPaletteForFrame(paletteID)
                && frameAuxCache != null && colorIndex < frameAuxCache[paletteID].length
                        ? frameAuxCache[paletteID][colorIndex]
                        : null;
    }

    public void computeWidth() {
        lineOffset = getFrameYOffset(0, 2) - getFrameYOffset(0, 1);
    }

    public final int getScaledHeight() {
        return alphaScale >= 0 ? scaledHeight * alphaScale >> 8 : scaledHeight;
    }

    public final int getModuleY(int moduleIndex) {
        return frameDataU[moduleIndex] & 0xFFFF;
    }

    public final int getScaledMaxWidth() {
        return alphaScale >= 0 ? scaledMaxWidth * alphaScale >> 8 : scaledMaxWidth;
    }

    public final int getModuleAdvance(int frameIndex) {
        return (flags & 0x40000) != 0 ? frameOffsetsX2[frameIndex] : frameMappingData[frameIndex];
    }

    public final void setModuleX(int moduleIndex, int x) {
        frameDataT[moduleIndex] = (short) x;
    }

    public final int getModuleAdvanceAlt(int frameIndex) {
        return (flags & 0x40000) != 0 ? frameOrigins[frameIndex] : boundsBytes[frameIndex];
    }

    public void computeAdvance() {
        scaledMaxWidth = getFrameXOffset(getCharIndex(32), 0);
    }

    public final void setModuleY(int moduleIndex, int y) {
        frameDataU[moduleIndex] = (short) y;
    }

    public final int getScaledDepth() {
        return alphaScale >= 0 ? scaledDepth * alphaScale >> 8 : scaledDepth;
    }

    public final int getFrameX(int frameIndex) {
        return frameXOffsets[frameIndex];
    }

    public final void setFrameX(int frameIndex, int x) {
        frameXOffsets[frameIndex] = (short) x;
    }

    public final int getScaledOriginY() {
        return alphaScale >= 0 ? scaledHeight * alphaScale >> 8 : scaledHeight;
    }

    public final int getFrameY(int frameIndex) {
        return frameYOffsets[frameIndex];
    }

    public final void setFrameY(int frameIndex, int y) {
        frameYOffsets[frameIndex] = (short) y;
    }

    public int getFrameFieldC2(int frameIndex) {
        // Four entries per frame, at 4f..4f+3. Frame 5 reads entries 20..23. The 16-bit table is
        // used when flags bit 0x400 or alt palette mode (renderFlags bit 4) is set. C2 and C3 read
        // unsigned, C0 and C1 signed.
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? byteData[(frameIndex << 2) + 2] & 0xFF
                : frameBoxesShort[(frameIndex << 2) + 2] & 0xFFFF;
    }

    public int getFrameFieldC3(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? byteData[(frameIndex << 2) + 3] & 0xFF
                : frameBoxesShort[(frameIndex << 2) + 3] & 0xFFFF;
    }

    public int getDefaultPalette() {
        return getPaletteAt(0);
    }

    public int getFrameFieldC0(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? byteData[(frameIndex << 2) + 0]
                : frameBoxesShort[(frameIndex << 2) + 0];
    }

    public void setCurrentPalette(int paletteID, int colorIndex) {
        // A colorIndex outside 0..paletteCounts[paletteID]-1 is ignored without any change.
        if (colorIndex < paletteCounts[paletteID] && colorIndex >= 0) {
            currentPalettes[paletteID] = colorIndex;
            if (!isPaletteAllocated(paletteID, colorIndex)) {
                GLLib.assertTrue(false, "SetCurrentPalette: palette data is not allocated!");
            }
        }
    }

    public int getFrameFieldC1(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? byteData[(frameIndex << 2) + 1]
                : frameBoxesShort[(frameIndex << 2) + 1];
    }

    public void setPaletteBoth(int i, int j) {
        applyPalette(0, i, j, flipHorizontal, flipVertical);
    }

    public int getModuleIndex(int frameIndex) {
        int flag = getModuleFlag(frameIndex);
        return (flags & 0x100000) != 0 ? frameDataShort[frameIndex] & 0xFFFF : frameDataByteB[frameIndex] & 0xFF;
    }

    public void clearCacheImages() {
        if (cacheImages != null) {
            int i;
            for (i = 0; i < cacheImages.length; i++) {
                cacheImages[i] = null;
            }
            // After this, getCacheImage falls back to moduleCacheImages3D.
            cacheImages = (CachedImage[][]) null;
        }
    }

    public void modifyPalette(int targetPal, int maskPal) {
        modifyPaletteAlpha(0, targetPal, maskPal);
    }

    public int getDrawMode() {
        return bufferEnd;
    }

    public int getModuleFlag(int frameIndex) {
        return frameAlpha[frameIndex] & 0xFF;
    }

    /**
     * Returns false when defIndex is at least paletteCounts[paletteIndex]. It returns true
     * whenever frameAuxCache is null.
     */
    public boolean isPaletteAllocated(int paletteIndex, int defIndex) {
        boolean result = true;

        if (defIndex < 0) {
            GLLib.assertTrue(false, new StringBuffer()
                    .append("DeallocatePalette: invalid palette(")
                    .append(defIndex)
                    .append(") passed").toString());
        }

        if (defIndex >= 20) {
            GLLib.assertTrue(false, new StringBuffer()
                    .append("DeallocatePalette: palId(")
                    .append(defIndex)
                    .append(") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!")
                    .toString());
        }

        if (defIndex >= paletteCounts[paletteIndex]) {
            result = false;
        } else {
            if (frameAuxCache != null) {
                if (getPaletteData(paletteIndex, defIndex) == null) {
                    result = false;
                }
            }
        }

        return result;
    }

    public int getPaletteIndexCache(int frameIndex) {
        return frameIndexBytes == null ? 0 : frameIndexBytes[frameIndex];
    }

    /**
     * Temporarily makes the default palette an identity map (entry i holds i), so decoded pixels
     * equal palette indices. Modules from moduleIdx through lastFrame, inclusive, are cached.
     * Passing -1 means up to frameCount - 1.
     */
    public void buildPaletteIndexCache(int moduleIdx, int startFrame) {
        int lastFrame;

        GLLib.assertTrue(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");

        if (moduleIdx < 0) {
            GLLib.assertTrue(false, new StringBuffer()
                    .append("BuildPaletteIndexCacheImages: Module index is ")
                    .append(moduleIdx)
                    .append(", it can't be negative!")
                    .toString());
        }

        if (frameCount != 0) {
            lastFrame = startFrame;

            if (startFrame == -1) {
                lastFrame = frameCount - 1;
            }

            if (extraFlags == null) {
                extraFlags = new byte[frameCount][];
            }

            int origPalette = getDefaultPalette();
            int origPaletteSize = paletteSizes[0];
            resetFrames(0);
            // backup default palette
            int[] backup = new int[origPaletteSize];
            int[] palette = (int[]) getPaletteData(0, 0);
            System.arraycopy(palette, 0, backup, 0, origPaletteSize);

            // set default palette to have RGB values of indices
            int i = origPaletteSize;
            while (--i >= 0) {
                palette[i] = i;
            }

            i = moduleIdx;
            while (i <= lastFrame) {
                // Modules with any nonzero getModuleFlags bit are skipped and get no index cache.
                if (getModuleFlags(i) == 0) {
                    int numPixels = getModuleX(i) * getModuleY(i);
                    if (extraFlags[i] == null) {
                        extraFlags[i] = new byte[numPixels];
                    }

                    int[] pixels = decodeTile(i);

                    // copy into the index cache
                    byte[] dest = extraFlags[i];
                    // Indices are stored as bytes, so values above 255 wrap. For example, 300
                    // becomes 44.
                    while (--numPixels >= 0) {
                        dest[numPixels] = (byte) pixels[numPixels];
                    }
                }
                ++i;
            }

            resetFrames(origPalette);
            System.arraycopy(backup, 0, palette, 0, origPaletteSize);
        }
    }

    public Object getPaletteObject(int c) {
        return getPaletteData(0, c);
    }

    /**
     * An idx of -1 clears the whole row for paletteID.
     */
    public void clearCacheEntry(int paletteID, int idx) {
        if (cacheImages != null && paletteID < cacheImages.length) {
            if (idx == -1) {
                cacheImages[paletteID] = null;
            } else if (cacheImages[paletteID] != null) {
                cacheImages[paletteID][idx] = null;
            }
        }
    }

    /**
     * Each nested element is replaced by the count of its own frame. For example, 3 elements with
     * one nested frame of 4 give 3 - 1 + 4 = 6.
     */
    public int countModuleFrames(int moduleIndex) {
        int frameCount = getModuleFrameCount(moduleIndex);
        int totalFrames = frameCount;
        for (int i = 0; i < frameCount; i++) {
            int animId = getPaletteIndexAt(moduleIndex, i);
            if ((getFrameFlags(moduleIndex, i) & 0x10) != 0) {
                totalFrames--;
                totalFrames += countModuleFrames(animId);
            }
        }
        return totalFrames;
    }

    public int[] getPaletteColors(int frame, int pixel) {
        return getCachedFrame(frame, currentPalettes[0], false);
    }
}
