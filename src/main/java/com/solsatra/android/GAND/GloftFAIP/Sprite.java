package com.solsatra.android.GAND.GloftFAIP;

public class Sprite
{
    public static int[] colorTable2;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int lastSlotId;
    static int cacheKey;
    private static boolean frameMappingEnabled;
    private static char lastChar;
    private static boolean cacheEnabled;
    private static int frameCounter;
    private static int scratchIndex;
    private static boolean dirty;
    static boolean debugMode;
    private static int[][] cacheKeys;
    private static int[] cacheIds;
    private static int[] cacheOffsets;
    private static Sprite[][] cacheLayers;
    private static boolean locked;
    private static int[] cacheEffectTypes;
    private static int bufferSize;
    private static int bufferCount;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static short[] wrapBuffer;
    private static int savedColor;
    static int textWidth;
    static int textHeight;
    private static int lastLineWidth;
    private static int lastLineHeight;
    static byte[] sharedBytes;
    private static char[] textChars;
    private static boolean hasBackground;
    private static boolean hasKeyColor;
    private static int[] tempIntBuffer;
    private static byte[] pixelBuffer;
    private static int[] frameIndexMap;
    private static int[] extraIndexMap;
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    private static int lastFrameId = 0;
    /**
     * Each of these four tables maps a transform index from 0 to 7 to another, and each is a
     * permutation of 0 to 7.
     */
    static final int[] flipTransformTable =
    {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    /**
     * This table is its own inverse, so applying it twice gives back the index, for example 4 to 6
     * and back to 4.
     */
    private static final int[] mirrorXTransformTable =
    {
        1, 0, 3, 2, 6, 7, 4, 5
    };
    /**
     * This table is also its own inverse, for example 5 to 4 and back to 5.
     */
    private static final int[] mirrorYTransformTable =
    {
        2, 3, 0, 1, 5, 4, 7, 6
    };
    /**
     * Unlike the mirror tables, this one is not its own inverse: 0 goes to 4, 4 to 3, 3 to 7 and 7
     * back to 0.
     */
    private static final int[] rotateTransformTable =
    {
        4, 5, 6, 7, 3, 2, 1, 0
    };
    private static int[] tempRect = new int[4];
    static boolean drawEnabled = true;
    public static boolean animating = false;
    /**
     * 124 is the '|' character.
     */
    private static char delimiter = 124;
    private static boolean clipEnabled = false;
    private static int prevIndex = -1;
    private static int prevRow = -1;
    private static final boolean debugFlag;
    private static int[] cachedColors;
    static boolean debugFlag2;
    static byte[] globalBytes;
    static int highlightIndex;
    static int highlightStart;
    static int highlightEnd;
    private static int pendingFrame;
    private static int pendingModule;
    private static int pendingCount;
    private short[] frameOffsetsX;
    private short[] frameIndices;
    private byte[] byteData;
    private short[] frameBoxes;
    private byte[] frameAlphas;
    private short[] frameFlagsShort;
    private byte[] frameFlags;
    private short[] frameIndexShort;
    private short[] frameBoundaries;
    private byte[] frameDataByteA;
    private byte[] frameDataByteB;
    private short[] frameDataShort;
    private byte[] frameAlpha;
    private short[] frameXOffsets;
    private short[] frameYOffsets;
    private byte[] charWidthBytes;
    private byte[] bytesData;
    byte[] paletteBytesB;
    private byte[] frameBytes;
    private byte[] paletteBytes;
    private byte[] colorTable;
    private short[] colorIds;
    private short[] colorOffsets;
    private byte[] auxData;
    private byte[] auxFlags;
    private short[] auxIds;
    private int[] paletteCounts;
    int baseIndex;
    int[] paletteSizes;
    private int[] currentPalettes;
    private boolean flipHorizontal;
    boolean flipVertical;
    private int activePalette;
    private short defaultValue;
    private int[] paletteMasks;
    private int[] frameBox;
    private SpriteFrame[][][] moduleCacheImages3D;
    private int[][][] paletteIndexCache;
    private SpriteFrame[][] cacheImages;
    private byte[][] extraFlags;
    private int[][][] extraOffsets;
    private byte[] maskBytes;
    private short[] frameOffsetsX2;
    private short[] frameOrigins;
    private byte[] frameMappingData;
    private byte[] boundsBytes;
    private byte[] animData;
    private short[][] chunkIds;
    private short[][] chunkOffsets;
    private byte[][] chunkFlags;
    private int chunkCount;
    private byte[] chunkData;
    private Sprite[] childLayers;
    private byte[] childFlags;
    private short[] childIds;
    private byte[] childAttrs;
    private short[] childOffsets;
    private int[] childIndexes;
    byte[][] frameByteRowsList;
    int flags;
    private int featureFlags;
    private short[] frameRects;
    private short[][][] frameSets;
    private int[][][] frameAuxCache;
    private byte[][] moduleBytes;
    private byte[] cacheBytes;
    private int paletteCount;
    private boolean mirrored;
    private SpriteFrame[][] altCacheImages;
    private SpriteFrame[][] altCacheImages2;
    private int[][] cachedHashes;
    private int[][] bitmapTableIndices;
    private SpriteFrame[][][] moduleFrameCache;
    private byte[][][] moduleFrameFlags;
    private byte[][] frameDataRows;
    private byte[] bitFlags;
    private byte[] frameIndexBytes;
    private byte[] moduleTypes;
    private int[] frameColors;
    private byte[] markingBytes;
    private byte[][] pageBytes;
    short[][] cellIds;
    short cellDefault;
    int[][] cellIndexes;
    int cellCount;
    private Object[][] cellObjects;
    private short[][] cellFrames;
    private short[][] cellOffsets;
    private short[][] cellFlags;
    private short[][] cellBanks;
    private short[][] cellLinks;
    private short[][] cellRefs;
    private int[][] cellCodes;
    private byte[] animationData;
    private char[] charBuffer;
    private int[] charIndexes;
    int scaledHeight;
    int lineOffset;
    int scaledDepth;
    int scaledMaxWidth;
    private int baseSpacing;
    int frameCount;
    private byte[] layerTypes;
    private byte[] extraBytes;
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidth;
    private short[] moduleHeight;
    private byte[] moduleAttrs;
    private byte[] moduleFlagBytes;
    private short[] moduleExtraData;
    private short[] moduleExtraIndex;
    private byte[] moduleExtraFlags;
    private int bufferStart = 0;
    private int bufferEnd = 0;
    byte defaultLevel = 1;
    int lastLevel = -1;
    private int cacheSlot = -1;
    private int lastLink = -1;
    private int lastRef = -1;
    private int lastFrame = -1;
    private int lastPage = -1;
    private boolean lastVisible = false;
    private boolean wrapped = false;
    private int wrapOffset = 0;
    boolean scrollLocked = false;
    boolean bold = false;
    /**
     * Only the reference held by sharedBytes when this sprite is constructed is copied;
     * reassigning sharedBytes later does not change existing sprites.
     */
    byte[] activeBytes = Sprite.sharedBytes;
    /**
     * A negative value turns off scaling in getScaledAlpha.
     */
    private int alphaScale = -1;
    private int[] scaleFactors = new int[4];
    boolean useScale = false;
    boolean autoLoad = true;
    int loadMode = 0;

    static
    {
        debugFlag = false;
        cachedColors = null;
        debugFlag2 = false;
        globalBytes = null;
        highlightIndex = -1;
        highlightStart = -1;
        highlightEnd = -1;
        pendingFrame = -1;
        pendingModule = -1;
        pendingCount = 0;
    }

    private boolean hasData(final int n)
    {
        // Both the list and the row must exist; an index outside the list still throws.
        if (this.frameByteRowsList != null && this.frameByteRowsList[n] != null)
        {
            return true;
        }
        return false;
    }

    private byte[] getData(final int n)
    {
        // With no list the result is null, but an out-of-range index throws.
        if (this.frameByteRowsList == null)
        {
            return null;
        }
        return this.frameByteRowsList[n];
    }

    private int getLowByte(final int n)
    {
        return this.frameColors[n] & 0xFF;
    }

    private int getHighByte(final int n)
    {
        // Bits 8 to 15 of the packed value; getLowByte gives bits 0 to 7.
        return this.frameColors[n] >> 8 & 0xFF;
    }

    private boolean isFlagged(final int n)
    {
        boolean b = false;
        if (this.bitFlags != null)
        {
            // The mask keeps bits 1 to 7 of the sign-extended byte, so the shift yields 1 only
            // when bit 7 is set.
            if ((this.bitFlags[n] & 0xFE) >> 7 == 1)
            {
                b = true;
            }
        }
        return b;
    }

    /**
     * Always returns 0; the slot byte is read only when feature bit 0x10 is set and the index byte
     * is not 0xFF.
     */
    private final int touch(final int n)
    {
        if ((this.featureFlags & 0x10) != 0 && this.getIndexByte(n) >= 0)
        {
            this.getSlotByte(n);
        }
        return 0;
    }

    private final int getIndexByte(final int n)
    {
        int val;
        // A stored 0xFF means no index, so valid indexes run from 0 to 254.
        if (this.frameBytes[n] != -1)
        {
            val = (this.frameBytes[n] & 0xFF);
        }
        else
        {
            val = -1;
        }
        return val;
    }

    private final int getSlotByte(final int n)
    {
        return this.paletteBytes[n] & 0xFF;
    }

    /**
     * Replaces all four arrays, dropping every entry made before.
     */
    public static void allocateCaches(final int n)
    {
        Sprite.cacheKeys = new int[n][];
        Sprite.cacheLayers = new Sprite[n][];
        Sprite.cacheIds = new int[n];
        Sprite.cacheOffsets = new int[n];
    }

    /**
     * The slot must be below the count given to allocateCaches.
     */
    public static void releaseCache(final int n)
    {
        Sprite.cacheKeys[n] = null;
        Sprite.cacheLayers[n] = null;
        Sprite.cacheIds[n] = 0;
        Sprite.cacheOffsets[n] = 0;
    }

    private void doNothing(final int n)
    {
    }

    /**
     * The result is the shared static buffer, so each successful call returns the same array; null
     * means no row data or a failed decode.
     */
    private int[] decodeTile(final int n)
    {
        if (this.hasData(n) && this.decodeBytes(this.getPaletteIndexCache(n), this.getData(n), this.getOffsetAt(n, 0), this.getModuleX(n), this.getModuleY(n)))
        {
            return Sprite.tempIntBuffer;
        }
        return null;
    }

    private final int getBaseValueFor(final int n)
    {
        return this.getBaseValue();
    }

    private final int getScaledAlpha(final int n)
    {
        if (this.alphaScale >= 0)
        {
            // 256 leaves the offset unchanged and 128 halves it: 200 * 128 >> 8 = 100.
            return this.getFrameXOffset(n, 0) * this.alphaScale >> 8;
        }
        return this.getFrameXOffset(n, 0);
    }

    // Each entry holds one RGB triplet per color, four bytes, then one alpha byte per color.
    private Object buildColorTable(final int n)
    {
        int index = 0;
        int[] colors;
        if (this.cacheBytes != null)
        {
            final int ncolors = this.paletteSizes[0];
            colors = new int[ncolors];
            // Stride example: 16 colors give 16*3 + 4 + 16 + 4 = 72 bytes per entry.
            int offset = n * (ncolors * 3 + 4 + (ncolors + 4));
            for (int c = 0; c < ncolors; ++c)
            {
                colors[c] = (this.cacheBytes[offset] & 0xFF) << 16 | (this.cacheBytes[offset + 1] & 0xFF) << 8 | this.cacheBytes[offset + 2] & 0xFF;
                offset += 3;
            }
            // Skips the four bytes between the RGB block and the alpha block.
            int alphaOffset = offset + 4;
            while (index < ncolors)
            {
                // The alpha byte goes into bits 24 to 31 above the RGB value.
                colors[index] = (this.cacheBytes[alphaOffset] & 0xFF) << 24 | colors[index];
                ++index;
                ++alphaOffset;
            }
        }
        else
        {
            // Without cacheBytes no table is built and null is returned.
            colors = null;
        }
        return colors;
    }

    /**
     * Rows are made lazily: the outer array is sized by paletteCount and each row by frameCount,
     * so n must be below paletteCount.
     */
    private void ensureCache(final int n)
    {
        if (this.cacheImages == null)
        {
            this.cacheImages = new SpriteFrame[this.paletteCount][];
        }
        if (this.cacheImages[n] == null)
        {
            this.cacheImages[n] = new SpriteFrame[this.frameCount];
        }
    }

    /**
     * Returns -1 when no cache exists yet; otherwise grows the cache to hold id n and fills that
     * row.
     */
    private int growExtraCaches(final int n)
    {
        int id = n;
        if (n < 0)
        {
            GLLib.Assert(false, new StringBuffer().append("AllocateExtraCache: cache id(").append(n).append(") must be >= 0.").toString());
        }
        if (this.cacheImages != null)
        {
            if (n >= this.cacheImages.length)
            {
                // Existing rows are carried over so earlier cached frames survive the growth.
                final SpriteFrame[][] cacheImages = this.cacheImages;
                this.cacheImages = new SpriteFrame[n + 1][];
                for (int slot = cacheImages.length - 1; slot >= 0; --slot)
                {
                    this.cacheImages[slot] = cacheImages[slot];
                }
            }
        }
        else
        {
            id = -1;
        }
        if (id > -1)
        {
            // Raised so that paletteCount never lags behind the grown cache.
            if (this.paletteCount <= id)
            {
                this.paletteCount = id + 1;
            }
            this.ensureCache(id);
        }
        return id;
    }

    /**
     * charIndexes holds two entries per character, and the first of the pair is returned; -1 when
     * the character or the buffer is missing.
     */
    private int indexOfChar(final char c)
    {
        if (this.charBuffer != null)
        {
            for (int i = 0; i < this.charBuffer.length; ++i)
            {
                if (c == this.charBuffer[i])
                {
                    return this.charIndexes[i * 2];
                }
            }
        }
        return -1;
    }

    private int parseModules(int n, final byte[] array)
    {
        // Little-endian 16-bit count: bytes 0x2C 0x01 give 300 modules.
        this.frameCount = ((array[n++] & 0xFF) | (array[n++] & 0xFF) << 8);
        if (this.frameCount > 0)
        {
            // Flag 0x20 means each plain module stores a position.
            if ((this.flags & 0x20) != 0x0)
            {
                this.moduleX = new short[this.frameCount];
                this.moduleY = new short[this.frameCount];
            }
            this.moduleWidth = new short[this.frameCount];
            this.moduleHeight = new short[this.frameCount];
            int extraCount = 0;
            int extraLength = 0;
            short[][] extras = null;
            // Flag 0x4 means a plain module carries one extra byte after its type byte.
            if ((this.flags & 0x4) != 0x0)
            {
                this.frameIndexBytes = new byte[this.frameCount];
            }
            // These keep their values from the previous module when the type is invalid.
            boolean readSize = false;
            boolean readPosition = false;
            boolean readColor = false;
            for (int i = 0; i < this.frameCount; ++i)
            {
                // Unlike the three flags above, these are reset for every module.
                boolean readPair = false;
                boolean readQuad = false;
                boolean readTriple = false;
                if ((array[n] & 0xFF) == 0x0)
                {
                    ++n;
                    readColor = false;
                    readPosition = true;
                    readSize = true;
                    if ((this.flags & 0x4) != 0x0)
                    {
                        this.frameIndexBytes[i] = array[n++];
                    }
                }
                else if ((array[n] & 0xFF) == 0xFF)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(1, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readColor = true;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFE)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(2, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readColor = true;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFD)
                {
                    ++n;
                    this.allocateBuffers(this.frameCount);
                    // Types 0xFD and 0xF7 set their flag value directly, and no flag bytes follow
                    // the type byte.
                    this.bitFlags[i] = 5;
                    readColor = false;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFC)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(3, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readPair = true;
                }
                else if ((array[n] & 0xFF) == 0xFB)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(4, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readPair = true;
                }
                else if ((array[n] & 0xFF) == 0xFA)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(6, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    // 0xFA and 0xF9 read no size, so their width and height stay 0.
                    readSize = false;
                    readPosition = false;
                    readColor = true;
                    readQuad = true;
                }
                else if ((array[n] & 0xFF) == 0xF9)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(7, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = false;
                    readPosition = false;
                    readColor = true;
                    readQuad = true;
                }
                else if ((array[n] & 0xFF) == 0xF8)
                {
                    this.allocateBuffers(this.frameCount);
                    this.setPaletteFlags(8, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readQuad = false;
                }
                else if ((array[n] & 0xFF) == 0xF7)
                {
                    this.allocateBuffers(this.frameCount);
                    this.bitFlags[i] = 9;
                    readSize = true;
                    readColor = true;
                    readTriple = true;
                    ++n;
                    readQuad = false;
                    readPosition = false;
                }
                else
                {
                    // After the assert the type byte is not consumed, so parsing continues from
                    // the same offset.
                    GLLib.Assert(false, new StringBuffer().append("Invalid module type : ").append(array[n] & 0xFF).append("   module #").append(i).toString());
                }
                if (this.isFlagged(i))
                {
                    // A flagged module never reads a color, whatever its type.
                    readColor = false;
                }
                // The reads below follow the stream layout: color, triple, position, size, pair,
                // quad. Reordering them shifts every later offset.
                if (readColor)
                {
                    // Four bytes, little-endian: 0x01 0x02 0x03 0x04 give 0x04030201.
                    this.frameColors[i] = ((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24));
                }
                if (readTriple)
                {
                    if (extras == null)
                    {
                        extras = new short[this.frameCount][];
                    }
                    // The packed int splits into its low and high 16 bits, followed by a signed
                    // byte.
                    final int packed = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24);
                    extras[i] = new short[] {
                        (short)(0xFFFF & packed), (short)(packed >> 16 & 0xFFFF), (short)array[n++]
                    };
                    ++extraCount;
                    extraLength += 3;
                }
                if (readPosition && (this.flags & 0x20) != 0x0)
                {
                    this.moduleX[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    this.moduleY[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                if (readSize)
                {
                    // Without flag 0x10, sizes take one byte each, so from 0 to 255; with it they
                    // take two little-endian bytes.
                    if ((this.flags & 0x10) == 0x0)
                    {
                        this.moduleWidth[i] = (short)(array[n++] & 0xFF);
                        this.moduleHeight[i] = (short)(array[n++] & 0xFF);
                    }
                    else
                    {
                        this.moduleWidth[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                        this.moduleHeight[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    }
                }
                if (readPair)
                {
                    if (extras == null)
                    {
                        extras = new short[this.frameCount][];
                    }
                    extras[i] = new short[] {
                        (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)), (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8))
                    };
                    ++extraCount;
                    extraLength += 2;
                }
                if (readQuad)
                {
                    if (extras == null)
                    {
                        extras = new short[this.frameCount][];
                    }
                    extras[i] = new short[] {
                        (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)), (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)), (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)), (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8))
                    };
                    ++extraCount;
                    extraLength += 4;
                }
            }
            if (extraCount > 0)
            {
                // Flatten the per-module extra data; the index holds (module, offset) pairs.
                this.moduleExtraData = new short[extraLength];
                // Entry e sits at 2e and 2e+1. With a pair on module 2 and a quad on module 5, the
                // index is {2,0,5,2} and the data holds 6 shorts.
                this.moduleExtraIndex = new short[extraCount << 1];
                int entry = 0;
                int offset = 0;
                for (int module = 0; module < this.frameCount; module = (short)(module + 1))
                {
                    int size;
                    // These sizes match the counts read above: types 3 and 4 read a pair, 6 and 7
                    // a quad, and flag 9 a triple.
                    if (this.getModuleFlags(module) == 3 || this.getModuleFlags(module) == 4)
                    {
                        size = 2;
                    }
                    else if (this.getModuleFlags(module) == 6 || this.getModuleFlags(module) == 7)
                    {
                        size = 4;
                    }
                    else if (this.bitFlags[module] == 9)
                    {
                        size = 3;
                    }
                    else
                    {
                        size = -1;
                    }
                    if (size > 0)
                    {
                        this.moduleExtraIndex[0 + (entry << 1)] = (short)module;
                        this.moduleExtraIndex[1 + (entry << 1)] = (short)offset;
                        for (int j = 0; j < size; ++j)
                        {
                            this.moduleExtraData[offset] = extras[module][j];
                            offset = (short)(offset + 1);
                        }
                        // Drops the per-module copy once it is flattened.
                        extras[module] = null;
                        ++entry;
                    }
                }
            }
        }
        // Returns the offset just past the module block.
        return n;
    }

    /**
     * Reads nothing unless sprite flag 4194304 is set. Then one byte decides: 1 is followed by a
     * low byte and a high byte, and any other value consumes that single byte.
     */
    private int parseModuleFlags(int n, final byte[] array, final int module)
    {
        if (this.hasSpriteFlag(4194304))
        {
            boolean flagBit = false;
            if (array[n++] == 1)
            {
                flagBit = true;
            }
            this.setFlagBit(flagBit, module);
            if (flagBit)
            {
                this.setLowByte(array[n++], module);
                this.setFrameFlagHigh(array[n++], module);
            }
        }
        return n;
    }
}
