package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;
import app.canvas.Image;
import java.lang.reflect.Array;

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
    /**
     * Shared by every Sprite, so two draws that overlap in time overwrite each other's module
     * width and height; the decoders also write module pixels into it.
     */
    private static int[] tempIntBuffer = new int[36111];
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
    private short[] frameFModuleStarts;
    private byte[] frameBoxesByte;
    private short[] frameBoxes;
    private byte[] frameAlphas;
    private short[] frameFlagsShort;
    private byte[] frameFlags;
    private short[] frameIndexShort;
    private short[] frameBoundaries;
    private byte[] frameDataByteA;
    private byte[] fmoduleModulesByte;
    private short[] fmoduleModulesShort;
    private byte[] fmoduleFlagBytes;
    private short[] fmoduleX;
    private short[] fmoduleY;
    private byte[] charWidthBytes;
    private byte[] bytesData;
    byte[] paletteBytesB;
    private byte[] frameBytes;
    private byte[] paletteBytes;
    private byte[] animFrameCountsByte;
    private short[] animFrameCountsShort;
    private short[] animFrameStarts;
    private byte[] auxData;
    private byte[] aframeFramesByte;
    private short[] aframeFramesShort;
    private int[] paletteCounts;
    int baseIndex;
    int[] paletteSizes;
    private int[] currentPalettes;
    private boolean paletteHasAlpha;
    boolean paletteHasPartialAlpha;
    private int currentModuleMap;
    private int[] paletteMasks;
    private static int[] frameBox = new int[4];
    private Image[][][] moduleCacheImages3D;
    private int[][][] paletteIndexCache;
    private Image[][] cacheImages;
    private byte[][] extraFlags;
    private int[][][] extraOffsets;
    private byte[] maskBytes;
    private short[] aframeXShort;
    private short[] aframeYShort;
    private byte[] aframeXByte;
    private byte[] aframeYByte;
    private byte[] animData;
    private short[][] moduleMaps;
    private short[][] moduleMapOffsetsShort;
    private byte[][] moduleMapOffsetsByte;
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
    private int[][][] paletteData;
    private byte[][] moduleBytes;
    private byte[] cacheBytes;
    private int paletteCount;
    private boolean mirrored;
    private Image[][] altCacheImages;
    private Image[][] altCacheImages2;
    private int[][] cachedHashes;
    private int[][] bitmapTableIndices;
    private Image[][][] moduleFrameCache;
    private byte[][][] moduleFrameFlags;
    private byte[][] frameDataRows;
    private byte[] bitFlags;
    private byte[] moduleImageIndexes;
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
    int moduleCount;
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
    private int drawDepth = 0;
    private int currentDrawMode = 0;
    byte imageCount = 1;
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
     * A negative value turns off scaling in getScaledFrameX and the other getScaled* metrics.
     */
    private int textScale = -1;
    private int[] scaleFactors = new int[4];
    boolean useScale = false;
    boolean autoLoad = true;
    int loadMode = 0;
    /**
     * Palette in the bits above 16, module index in the low 16 bits; it is written only while
     * modules are tracked.
     */
    static int lastModuleKey;
    private static int[] sharedPixels;
    private static int[] sharedIndices;
    private static int[] rotateBuffer = new int[4];
    private static final boolean staticOption;
    private static int[] sharedValues;
    static boolean sharedFlag;
    static int minIndex;
    static int maxIndex;
    private static int boundsMode;
    private short[] moduleOffsets;
    private short[] frameModules;
    private byte[] animFlags;
    private int renderFlags;
    private int[] paletteBits;
    private int[][][] rgbCache;
    private short[] animFrames;
    private short[] animOffsets;
    byte byteFlag = 1;
    private short[] shortData;
    private short currentSRFormat;
    int imgFlags;
    private byte[][] frameData;
    // ***** BIG BUFFERS *****/
    private static boolean globalFlag;
    private short[] frameBoxesShort;
    private short[] frameDataR;
    private byte[] frameFModuleCounts;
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
    private static final boolean useCustomPalette;
    private static int[] customPalette;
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
    private int[][][] cachedFrameRgb;
    private byte[] aframeTimes;
    private byte[] aframeFlagBytes;
    private Sprite[] frameMappingSprites;
    private byte[] frameMappingPaletteIds;
    private short[] frameMappingFrameOffsets;
    private Image[][][] cachedFrameImages;
    private byte[][][] cachedFrameIndices;
    private byte[][] palIndexCache;
    private byte[] extraData;
    private short[] animStarts;
    private short[] animFrameIds;
    private short[] animFrameTimes;
    private short[] animOffsetsX;
    private short[] animOffsetsY;
    private int moduleImageCacheId = -1;
    private static boolean skipCharEnabled;
    private static char skipChar;
    private static int savedPalette;
    private static boolean reorderEnabled;
    private static boolean paletteLocked;
    private static byte[] alphaTable;
    private static int[] boundsBuffer;
    private static char ignoredChar = '|';
    static int textStart = -1;
    static int textEnd = -1;
    static int textLimit = -1;
    private byte[] moduleData;
    byte[] spriteBytes;
    int loadedPaletteCount;
    private int optionFlags;
    private int[] moduleCache;
    private int[] frameCache;
    byte[][] moduleBuffers;
    private short[][][] moduleConfigData;
    private int[][][] palettes;
    private byte[] pixelData;
    int secondaryOffset;
    private byte[] moduleFormats;
    private byte[] moduleFlags;
    private short[] moduleSizes;
    byte drawMode = 1;
    private int letterSpacing = 0;
    boolean underline = false;
    private int fontScale = -1;
    private short[] extraShorts;
    private byte[] typeLayers;
    private byte[] bytesV;
    private short[] frameShortsY;
    byte[] rawBytes;
    private short[] chunkFlipX;
    private short[] chunkFlipY;
    private byte[][] frameByteRowsB;
    private static int[] extraOffsets2;
    private static char[] charBuffer2;
    private static int[] workBuffer;
    private static int[] swapBuffer;
    private byte[] frameDataShortLo;
    byte[] fmodulePalettes;
    private byte[] frameBytesW;


    static
    {
        debugFlag = false;
        staticOption = false;
        useCustomPalette = false;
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
        boolean flagged = false;
        if (this.bitFlags != null)
        {
            // The mask keeps bits 1 to 7 of the sign-extended byte, so the shift yields 1 only
            // when bit 7 is set.
            if ((this.bitFlags[n] & 0xFE) >> 7 == 1)
            {
                flagged = true;
            }
        }
        return flagged;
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
        if (this.hasData(n) && this.decodeBytes(this.getModuleImageIndex(n), this.getData(n), this.getOffsetAt(n, 0), this.getModuleWidth(n), this.getModuleHeight(n)))
        {
            return Sprite.tempIntBuffer;
        }
        return null;
    }


    private final int getBaseValueFor(final int n)
    {
        return this.getDefaultPalette();
    }


    private final int getScaledFrameX(final int n)
    {
        if (this.textScale >= 0)
        {
            // 256 leaves the offset unchanged and 128 halves it: 200 * 128 >> 8 = 100.
            return this.getFrameFModuleX(n, 0) * this.textScale >> 8;
        }
        return this.getFrameFModuleX(n, 0);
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
     * Rows are made lazily: the outer array is sized by paletteCount and each row by moduleCount,
     * so n must be below paletteCount.
     */
    private void ensureCache(final int n)
    {
        if (this.cacheImages == null)
        {
            this.cacheImages = new Image[this.paletteCount][];
        }
        if (this.cacheImages[n] == null)
        {
            this.cacheImages[n] = new Image[this.moduleCount];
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
            GLLib.assertCondition(false, new StringBuffer().append("AllocateExtraCache: cache id(").append(n).append(") must be >= 0.").toString());
        }
        if (this.cacheImages != null)
        {
            if (n >= this.cacheImages.length)
            {
                // Existing rows are carried over so earlier cached frames survive the growth.
                final Image[][] cacheImages = this.cacheImages;
                this.cacheImages = new Image[n + 1][];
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
        this.moduleCount = ((array[n++] & 0xFF) | (array[n++] & 0xFF) << 8);
        if (this.moduleCount > 0)
        {
            // Flag 0x20 means each plain module stores a position.
            if ((this.flags & 0x20) != 0x0)
            {
                this.moduleX = new short[this.moduleCount];
                this.moduleY = new short[this.moduleCount];
            }
            this.moduleWidth = new short[this.moduleCount];
            this.moduleHeight = new short[this.moduleCount];
            int extraCount = 0;
            int extraLength = 0;
            short[][] extras = null;
            // Flag 0x4 means a plain module carries one extra byte after its type byte.
            if ((this.flags & 0x4) != 0x0)
            {
                this.moduleImageIndexes = new byte[this.moduleCount];
            }
            // These keep their values from the previous module when the type is invalid.
            boolean readSize = false;
            boolean readPosition = false;
            boolean readColor = false;
            for (int i = 0; i < this.moduleCount; ++i)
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
                        this.moduleImageIndexes[i] = array[n++];
                    }
                }
                else if ((array[n] & 0xFF) == 0xFF)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(1, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readColor = true;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFE)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(2, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readColor = true;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFD)
                {
                    ++n;
                    this.allocateBuffers(this.moduleCount);
                    // Types 0xFD and 0xF7 set their flag value directly, and no flag bytes follow
                    // the type byte.
                    this.bitFlags[i] = 5;
                    readColor = false;
                    readPosition = false;
                    readSize = true;
                }
                else if ((array[n] & 0xFF) == 0xFC)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(3, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readPair = true;
                }
                else if ((array[n] & 0xFF) == 0xFB)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(4, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readPair = true;
                }
                else if ((array[n] & 0xFF) == 0xFA)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(6, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    // 0xFA and 0xF9 read no size, so their width and height stay 0.
                    readSize = false;
                    readPosition = false;
                    readColor = true;
                    readQuad = true;
                }
                else if ((array[n] & 0xFF) == 0xF9)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(7, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = false;
                    readPosition = false;
                    readColor = true;
                    readQuad = true;
                }
                else if ((array[n] & 0xFF) == 0xF8)
                {
                    this.allocateBuffers(this.moduleCount);
                    this.setAttributeLowBits(8, i);
                    n = this.parseModuleFlags(n + 1, array, i);
                    readSize = true;
                    readPosition = false;
                    readColor = true;
                    readQuad = false;
                }
                else if ((array[n] & 0xFF) == 0xF7)
                {
                    this.allocateBuffers(this.moduleCount);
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
                    GLLib.assertCondition(false, new StringBuffer().append("Invalid module type : ").append(array[n] & 0xFF).append("   module #").append(i).toString());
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
                        extras = new short[this.moduleCount][];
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
                        extras = new short[this.moduleCount][];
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
                        extras = new short[this.moduleCount][];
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
                for (int module = 0; module < this.moduleCount; module = (short)(module + 1))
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

            int regionCount;
            // With flag 0x40000000 the number of colour regions comes from the stream and is also
            // kept in imageCount; otherwise there is exactly one region.
            if ((flags & 0x40000000) != 0) {
                imageCount = (byte) (data[pos++] & 255);
                regionCount = imageCount;
            } else {
                regionCount = 1;
            }

            paletteCounts = new int[regionCount];
            // An existing paletteSizes array is reused, so it must already hold at least
            // regionCount entries.
            if (paletteSizes == null) {
                paletteSizes = new int[regionCount];
            }

            for (int i = 0; i < regionCount; i++) {
                paletteCounts[i] = (data[pos++] & 255);
                // paletteCount keeps the largest palette count of any region; later sizing of
                // cacheImages relies on it covering every palette index.
                if (paletteCount < paletteCounts[i]) {
                    paletteCount = paletteCounts[i];
                }

                if (paletteCount > 20) {
                    GLLib.assertCondition(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
                }

                paletteSizes[i] = (data[pos++] & 255);
                // a stored size of 0 stands for a full 256 colour palette
                if (paletteSizes[i] == 0) {
                    paletteSizes[i] = 256;
                }
                // paletteData must be allocated before readPaletteColors stores decoded palettes
                // into row i.
                allocateImagePaletteData(regionCount);
                pos = readPaletteColors(pos, data, pixelFormat, paletteSizes[i], i, moduleSize);
            }
            currentSRFormat = (short) (((data[pos++] & 255) + ((data[pos++] & 255) << 8)));

            // These values force paletteHasAlpha and paletteHasPartialAlpha on, the same flags readPaletteColors
            // raises for non-opaque and partially transparent colours.
            if (currentSRFormat == -22976 || currentSRFormat == -24281 || currentSRFormat == -23978 || currentSRFormat == -23198) {
                paletteHasAlpha = true;
                paletteHasPartialAlpha = true;
            }

            if (currentSRFormat == 25840 || currentSRFormat == -22976) {
                if (paletteMasks == null) {
                    paletteMasks = new int[regionCount];
                    paletteBits = new int[regionCount];
                }

                // bit mask and bit count needed to index each palette
                for (int i = 0; i < regionCount; i++) {
                    // The mask and bit count are derived from paletteSizes[i] - 1. For example,
                    // size 256 gives j = 255, eight shifts, mask 255 and 8 bits; size 5 gives mask
                    // 7 and 3 bits; size 1 gives mask 0 and 0 bits.
                    int j = paletteSizes[i] - 1;
                    paletteMasks[i] = 1;
                    paletteBits[i] = 0;

                    while (j != 0) {
                        j >>= 1;
                        paletteMasks[i] <<= 1;
                        paletteBits[i]++;
                    }

                    paletteMasks[i]--;
                }
            }

            if (moduleCount > 0) {
                frameByteRowsList = new byte[moduleCount][];

                for (int i = 0; i < moduleCount; i++) {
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
                            GLLib.assertCondition(false, msg);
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
     * Decodes every palette of the image into ARGB ints in paletteData[image][palette]. It consumes
     * 4 bytes per colour for 8888 and 2 bytes per colour for the other formats. As a side effect
     * it sets paletteHasAlpha for any colour that is not fully opaque and paletteHasPartialAlpha for partial
     * alpha.
     */
    private int readPaletteColors(int pos, byte[] data, int pixelFormat, int colorCount, int image, int moduleSize) {
        for (int palette = 0; palette < getPaletteCount(image); ++palette) {
            paletteData[image][palette] = new int[colorCount];
            int[] colors = paletteData[image][palette];

            if (pixelFormat == -30584) {
                // 8888
                for (int i = 0; i < colorCount; ++i) {
                    // The value is used directly as ARGB, with alpha in the top byte.
                    int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                    if ((0xff000000 & clr) != 0xff000000) {
                        this.paletteHasAlpha = true;
                        // Alpha strictly between 0 and 0xff also sets paletteHasPartialAlpha.
                        if ((0xff000000 & clr) != 0) {
                            this.paletteHasPartialAlpha = true;
                        }
                    }
                    colors[i] = clr;
                }
            } else if (pixelFormat == 17476) {
                // 4444
                for (int i = 0; i < colorCount; ++i) {
                    short sp = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    if ((0xf000 & sp) != 0xf000) {
                        this.paletteHasAlpha = true;
                        if ((0xf000 & sp) != 0) {
                            this.paletteHasPartialAlpha = true;
                        }
                    }
                    // Each 4-bit channel is repeated into both nibbles of its 8-bit channel. For
                    // example, 0xF8A3 becomes 0xFF88AA33.
                    colors[i] = sp & 0xf | ((0xf000 & sp) << 16 | (0xf000 & sp) << 12 | (sp & 0xf00) << 12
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
                        this.paletteHasAlpha = true;
                    }
                    // Each 5-bit channel moves to the top of its 8 bits, leaving the low 3 bits
                    // zero. For example, 0xFFFF becomes 0xFFF8F8F8.
                    int argb = alpha | (clr & 0x7c00) << 9 | (clr & 0x3e0) << 6 | (clr & 0x1f) << 3;
                    // transparent magenta is stored as pure magenta
                    if (argb == 16253176) {
                        argb = 16711935;
                    }
                    colors[i] = argb;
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
                        this.paletteHasAlpha = true;
                    }
                    // Channel widths are 5, 6 and 5 bits. For example, 0xFFFF becomes 0xFFF8FCF8.
                    int argb = alpha | (0xf800 & clr) << 8 | (clr & 0x7e0) << 5 | (clr & 0x1f) << 3;
                    if (argb == 16253176) {
                        argb = 16711935;
                    }
                    colors[i] = argb;
                }
            } else {
                String msg = "Sprite Pixel Format Error: Unsupported format! Format ID: 0x" + Integer.toHexString(pixelFormat);
                GLLib.assertCondition(false, msg);
            }

            if (pixelFormat != -30584) {
                if (pixelFormat == -30712) {
                    GLLib.assertCondition(false, "Sprite Pixel Format Error: Using 0888 but it is not enabled! Set sprite_usePixelFormat0888 to TRUE!");
                } else if (pixelFormat != 17476
                        && pixelFormat != 21781
                        && pixelFormat != 25861
                        && pixelFormat == 12803) {
                    GLLib.assertCondition(false, "Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
                }
            }

            if (GLLib.isPaletteEffectEnabled()) {
                putCachedObject(image, palette, GLLib.getPaletteEffect());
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
                value = data[pos++];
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
     * Returns the second entry of record index, where records are getFrameDataIndex() shorts long.
     */
    public static final int lookupShort(short[] data, int index) {
        return data[getFrameDataIndex() * index + 1];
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

            cacheImages[this.currentPalettes[0]][cacheSlot] = (Image) object;
        }
    }


    private void storeBitmap(int index, Image frame, int hash, int[] imageIds) {
        this.altCacheImages[this.currentPalettes[0]][index] = frame;

        this.cachedHashes[this.currentPalettes[0]][index] = indexOf(imageIds, hash);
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
        int moduleIndex = currentModuleMap >= 0 ? moduleMaps[currentModuleMap][module] & 0xffff : module;
        if (GLLib.isOptionEnabled(18) && GLLib.isScaleEnabled()) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            // For example, scale 150 moves x = 10 to 15.
            x = scaleX * x / 100;
            y = y * scaleY / 100;
        }
        if (boundsMode == 3) {
            GLLib.assertCondition(false, "PaintModule: Using OPERATION_MARK but sprite_useOperationMark is FALSE!");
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
        if (getModuleFlags(moduleIndex) != 0 && g != null) {
            if (GLLib.isOptionEnabled(18)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                drawWidth = scaleX * drawWidth / 100;
                drawHeight = drawHeight * scaleY / 100;
            }
            drawEffect(g, moduleIndex, drawWidth, drawHeight, x, y, transform);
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
                int scaledRotatedHeight = GLLib.getScaleY() * rotatedHeight / 100;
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
                if (getModuleFlags(moduleIndex) == 5) {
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
            } else if (drawWidth > 0 && drawHeight > 0 && (!GLLib.hasClip(g) || detectClip(g, x, y, drawWidth, drawHeight))) {
                int[] rgb = null;
                Image image = null;
                if ((flags & 0x1000008) != 0) {
                    if (cacheImages != null && cacheImages[currentPalettes[0]] != null) {
                        image = cacheImages[currentPalettes[0]][moduleIndex];
                    }
                    if (rgbCache != null && rgbCache[currentPalettes[0]] != null) {
                        rgb = rgbCache[currentPalettes[0]][moduleIndex];
                    }
                    if ((renderFlags & 8) != 0) {
                        GLLib.assertCondition(false,
                                "PaintModule: Using FLAG_USE_PAL_INDEX_CACHE but sprite_usePaletteIndexCache is FALSE!");
                    }
                    // paletteHasAlpha is set whenever a palette holds a non-opaque colour, so it
                    // doubles as the alpha flag here.
                    boolean hasAlpha = this.paletteHasAlpha;
                    if (image == null) {
                        if (rgb == null) {
                            if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {}
                            rgb = decodeTile(moduleIndex);
                        }
                        if (rgb == null) {
                            return;
                        }
                        if (isAnimated()) {
                            // The palette goes in the bits above 16 and the module index in the
                            // low 16 bits.
                            lastModuleKey = currentPalettes[0] << 16 | moduleIndex;
                        }
                        if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {
                            boolean drawnByEffect;
                            if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {
                                if (clipFrameElement(g, moduleIndex, x, y, transform)) {
                                    return;
                                }
                                rgb = GLLib.applyEffects(g, rgb, x, y, width, height, transform, hasAlpha, paletteHasPartialAlpha, true);
                                if (renderRgbPlaceholder(g, moduleIndex, x, y, rgb, transform) || rgb == null) {
                                    return;
                                }
                                hasAlpha = GLLib.fxHasAlpha;
                                x = GLLib.fxX;
                                y = GLLib.fxY;
                                width = GLLib.effectWidth;
                                height = GLLib.effectHeight;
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
                                    cacheImages = new Image[paletteCount][];
                                    for (int i = 0; i < paletteCount; i++) {
                                        cacheImages[i] = new Image[moduleCount];
                                    }
                                }
                                Image created;
                                // drawWidth and drawHeight are already swapped for a 90-degree
                                // transform, so swapping them back creates the image at its stored
                                // size.
                                if ((transform & 4) != 0) {
                                    created = GLLib.createRGBImage(rgb, drawHeight, drawWidth, this.paletteHasAlpha);
                                } else {
                                    created = GLLib.createRGBImage(rgb, drawWidth, drawHeight, this.paletteHasAlpha);
                                }
                                cacheObject(moduleIndex, created);
                                // flipTransformTable converts the sprite transform into the
                                // transform passed to drawRegion.
                                if (!drawnByEffect && checkOperation(created, x, y, drawWidth, drawHeight, flipTransformTable[transform & 7], 0, 0)) {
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
                            image = GLLib.createRGBImage(rgb, drawHeight, drawWidth, this.paletteHasAlpha);
                        } else {
                            image = GLLib.createRGBImage(rgb, drawWidth, drawHeight, this.paletteHasAlpha);
                        }
                    }
                    if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {
                        if (!clipFrameElement(g, moduleIndex, x, y, transform)) {
                            int[] effectRgb = GLLib.applyImageEffects(g, image, x, y, width, height, transform, hasAlpha, paletteHasPartialAlpha, true);
                            if (!renderRgbPlaceholder(g, moduleIndex, x, y, effectRgb, transform) && effectRgb != null) {
                                int effectX = GLLib.fxX;
                                int effectY = GLLib.fxY;
                                int effectWidth = GLLib.effectWidth;
                                GLLib.drawRGB(g, effectRgb, 0, effectWidth, effectX, effectY, effectWidth, GLLib.effectHeight, paletteHasAlpha, true, 0, -1, true);
                            }
                        }
                    } else {
                        cacheObject(moduleIndex, image);
                        if (checkOperation(image, x, y, width, imageHeight, flipTransformTable[transform & 7], 0, 0)) {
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
     * Draws the text four times, offset by one pixel diagonally, in outlinePalette, with the text
     * range start..end in minIndex and maxIndex. The static drawing state is saved first and
     * restored at the end, so the caller's settings survive.
     */
    private void paintOutline(Graphics g, String text, char[] chars, int x, int y, int start, int end, int outlinePalette) {
        boolean frameMappingCache = frameMappingEnabled;
        boolean savedCacheEnabled = cacheEnabled;
        cacheEnabled = false;
        int defaultPal = getDefaultPalette();
        this.setPaletteForAllImages(outlinePalette);

        setFrameMappingEnabled(false);
        setFrameCacheOff(false);
        // These statics must be restored after the four passes, or later text would keep the
        // outline colours.
        int savedMinIndex = minIndex;
        int savedMaxIndex = maxIndex;
        minIndex = start;
        maxIndex = end;
        // draw the text once per diagonal neighbour to form the outline
        drawTextLayout(g, text, chars, x - 1, y - 1, 0, -1, false, false, true);
        drawTextLayout(g, text, chars, x - 1, y + 1, 0, -1, false, false, true);
        drawTextLayout(g, text, chars, x + 1, y + 1, 0, -1, false, false, true);
        drawTextLayout(g, text, chars, x + 1, y - 1, 0, -1, false, false, true);
        minIndex = savedMinIndex;
        maxIndex = savedMaxIndex;
        setFrameCacheOff(!savedCacheEnabled);

        setFrameMappingEnabled(frameMappingCache);
        this.setPaletteForAllImages(defaultPal);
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


    public static void fillRect(int[] target, int targetWidth, int targetHeight, int alphaMode, int x, int y, int width, int height, int solidColor) {
        if (target == null) {
            GLLib.assertCondition(false, "FillRectARGB: Target is null!");
        }
        if (target.length < targetWidth * targetHeight) {
            GLLib.assertCondition(false, "FillRectARGB: Target array is smaller than the dimensions indicate!");
        }
        if (width > 0 && height > 0) {
            int windowX1 = x > 0 ? x : 0;
            int windowX2 = x + width < targetWidth ? x + width : targetWidth;
            int windowY1 = y > 0 ? y : 0;
            int windowY2 = y + height < targetHeight ? y + height : targetHeight;
            // Intersects the window with the clip rectangle; an empty intersection gives a
            // zero-sized area, so no pixel is written.
            if (windowX1 <= clipX) {
                windowX1 = clipX;
            }
            if (windowX2 >= clipX + clipWidth) {
                windowX2 = clipX + clipWidth;
            }
            if (windowY1 <= clipY) {
                windowY1 = clipY;
            }
            if (windowY2 >= clipY + clipHeight) {
                windowY2 = clipY + clipHeight;
            }
            if (windowX1 <= windowX2 && windowY1 <= windowY2) {
                int alpha = solidColor >> 24 & 0xff;
                // A fully transparent color leaves the target unchanged.
                if (alpha != 0) {
                    int deltaX = windowX2 - windowX1;
                    int deltaY = windowY2 - windowY1;
                    int dataEOL = targetWidth - deltaX;
                    // Starts one before the first pixel because the loop pre-increments; dataEOL
                    // skips the rest of the row to the next row's first pixel.
                    int idx = windowX1 + windowY1 * targetWidth - 1;
                    if (alpha == 255) {
                        // opaque color: plain fill
                        while (--deltaY >= 0) {
                            int count = deltaX;
                            while (--count >= 0) {
                                idx++;
                                target[idx] = solidColor;
                            }
                            idx += dataEOL;
                        }
                        return;
                    }
                    int colorRB = solidColor & 0xff00ff;
                    int colorG = solidColor & 0xff00;
                    int inverseAlpha = 255 - alpha;
                    if (alphaMode == 0) {
                        // blend over the target as if it were opaque
                        while (--deltaY >= 0) {
                            int count = deltaX;
                            while (--count >= 0) {
                                idx++;
                                // Red and blue are blended together in one int, green alone. The
                                // difference may be negative or wrap past 32 bits, but the mask
                                // keeps only each channel's eight result bits. For example, red
                                // 255 over black at inverseAlpha 127 gives (0xff0000 * 127) >> 8,
                                // masked to 0x7e0000, which is red 126. Alpha is forced to 255.
                                target[idx] = 0xff000000 | (((target[idx] & 0xff00ff) - colorRB) * inverseAlpha >> 8) + colorRB & 0xff00ff
                                        | (((target[idx] & 0xff00) - colorG) * inverseAlpha >> 8) + colorG & 0xff00;
                            }
                            idx += dataEOL;
                        }
                        return;
                    }
                    // blend taking the target's own alpha into account
                    while (--deltaY >= 0) {
                        int count = deltaX;
                        while (--count >= 0) {
                            idx++;
                            int destAlpha = target[idx] >> 24 & 0xff;
                            // A transparent target pixel takes the color with its alpha as given.
                            if (destAlpha == 0) {
                                target[idx] = solidColor;
                                continue;
                            }
                            if (destAlpha == 255) {
                                target[idx] = 0xff000000 | (((target[idx] & 0xff00ff) - colorRB) * inverseAlpha >> 8) + colorRB & 0xff00ff
                                        | (((target[idx] & 0xff00) - colorG) * inverseAlpha >> 8) + colorG & 0xff00;
                                continue;
                            }
                            // Combined alpha is 255*255 minus the product of both transparencies,
                            // divided by 256 instead of 255, so it tops out at 254. For example,
                            // destAlpha 128 and alpha 128 give (65025 - 16129) >> 8 = 191.
                            int outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
                            if (outAlpha == 0) {
                                target[idx] = 0;
                                continue;
                            }
                            int destWeight = destAlpha * (255 - alpha);
                            // Both terms are in roughly 255x channel units, so dividing by
                            // outAlpha yields a channel value. For example, dest red 255 at
                            // destAlpha 128 under black at alpha 128 gives 16192 / 191 = 84. Since
                            // outAlpha was divided by 256, a result can exceed 255, hence the
                            // clamps below.
                            int red = (((target[idx] >> 16 & 0xff) * destWeight >> 8) + (solidColor >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((target[idx] >> 8 & 0xff) * destWeight >> 8) + (solidColor >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((destWeight * (target[idx] & 0xff) >> 8) + (solidColor & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            target[idx] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                        }
                        idx += dataEOL;
                    }
                }
            }
        }
    }


    public static void blitARGB(int[] target, int targetWidth, int targetHeight, int alphaMode, int dx, int dy, int[] source, int sourceWidth, int sourceHeight, int blendMode, int manipulation, int threshold) {
        if (target == null) {
            GLLib.assertCondition(false, "BlitARGB: Target is null!");
        }
        if (source == null) {
            GLLib.assertCondition(false, "BlitARGB: Source is null!");
        }
        if (target == source) {
            GLLib.assertCondition(false, "BlitARGB: Target is same as Source!");
        }
        if (target.length < targetWidth * targetHeight) {
            GLLib.assertCondition(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
        }
        if (source.length < sourceWidth * sourceHeight) {
            GLLib.assertCondition(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
        }
        if (sourceWidth > 0 && sourceHeight > 0) {
            // size of the blitted area on the target (swapped when transposed)
            int areaWidth;
            int areaHeight;
            // A transpose gives the target area the source's dimensions swapped.
            if ((manipulation & 4) != 0) {
                areaHeight = sourceWidth;
                areaWidth = sourceHeight;
            } else {
                areaHeight = sourceHeight;
                areaWidth = sourceWidth;
            }
            int x1 = dx > 0 ? dx : 0;
            int x2 = dx + areaWidth < targetWidth ? dx + areaWidth : targetWidth;
            int y1 = dy > 0 ? dy : 0;
            int y2 = dy + areaHeight < targetHeight ? dy + areaHeight : targetHeight;
            if (x1 <= clipX) {
                x1 = clipX;
            }
            if (x2 >= clipX + clipWidth) {
                x2 = clipX + clipWidth;
            }
            if (y1 <= clipY) {
                y1 = clipY;
            }
            if (y2 >= clipY + clipHeight) {
                y2 = clipY + clipHeight;
            }
            if (x1 <= x2 && y1 <= y2) {
                int width = x2 - x1;
                int height = y2 - y1;
                int sourceEOL = areaWidth - width;
                // Bit 1 mirrors horizontally, bit 2 mirrors vertically and bit 4 swaps rows and
                // columns. All eight values are handled below, so the final else is never reached.
                int transform = manipulation & 7;
                int lines;
                // When transposed, lines counts destination columns, width becomes the column
                // height, and sourceEOL uses areaHeight, which is the source row length.
                if ((transform & 4) != 0) {
                    lines = width;
                    width = height;
                    sourceEOL = areaHeight - height;
                } else {
                    lines = height;
                }
                int destIdx;
                int srcIdx;
                int destEOL;
                int step;
                // Each case starts both indices one step before the first pixel because the loops
                // pre-increment. step is the destination move per pixel and destEOL the jump from
                // a line's last pixel to the next line's first; the source is always read forward.
                if (transform == 0) {
                    destIdx = y1 * targetWidth + x1 - 1;
                    // For example, dx = -2 makes x1 0, so reading starts at source column 2.
                    srcIdx = x1 - dx + (y1 - dy) * sourceWidth - 1;
                    destEOL = targetWidth - width;
                    step = 1;
                } else if (transform == 1) {
                    srcIdx = (y1 - dy) * sourceWidth + (sourceWidth - (x2 - dx)) - 1;
                    destIdx = y1 * targetWidth + x2;
                    // Writes right to left from x2, so after a line the index has to move down one
                    // row and back right by width.
                    destEOL = targetWidth + width;
                    step = -1;
                } else if (transform == 2) {
                    destIdx = (y2 - 1) * targetWidth + x1 - 1;
                    srcIdx = x1 - dx + (sourceHeight - (y2 - dy)) * sourceWidth - 1;
                    // Starts on the bottom row and moves up one row per line.
                    destEOL = -(targetWidth + width);
                    step = 1;
                } else if (transform == 3) {
                    srcIdx = (sourceHeight - (y2 - dy)) * sourceWidth + (sourceWidth - (x2 - dx)) - 1;
                    destIdx = (y2 - 1) * targetWidth + x2;
                    destEOL = -(targetWidth - width);
                    step = -1;
                } else if (transform == 4) {
                    srcIdx = (sourceHeight - (x2 - dx)) * sourceWidth + (y1 - dy) - 1;
                    destIdx = (y1 - 1) * targetWidth + x2 - 1;
                    destEOL = -(targetWidth * width) - 1;
                    // Transposed cases fill one destination column per source line; destEOL climbs
                    // back over width rows and shifts one column.
                    step = targetWidth;
                } else if (transform == 5) {
                    srcIdx = (sourceHeight - (x2 - dx)) * sourceWidth + (sourceWidth - (y2 - dy)) - 1;
                    destIdx = y2 * targetWidth + x2 - 1;
                    destEOL = targetWidth * width - 1;
                    step = -targetWidth;
                } else if (transform == 6) {
                    destIdx = (y1 - 1) * targetWidth + x1;
                    srcIdx = (x1 - dx) * sourceWidth + (y1 - dy) - 1;
                    destEOL = -(targetWidth * width) + 1;
                    step = targetWidth;
                } else if (transform == 7) {
                    destIdx = y2 * targetWidth + x1;
                    srcIdx = (x1 - dx) * sourceWidth + (sourceWidth - (y2 - dy)) - 1;
                    destEOL = targetWidth * width + 1;
                    step = -targetWidth;
                } else {
                    srcIdx = 0;
                    destIdx = 0;
                    step = 0;
                    destEOL = 0;
                }
                if (blendMode == 0) {
                    while (--lines >= 0) {
                        int count = width;
                        while (--count >= 0) {
                            destIdx += step;
                            srcIdx++;
                            target[destIdx] = source[srcIdx];
                        }
                        destIdx += destEOL;
                        srcIdx += sourceEOL;
                    }
                } else if (blendMode == 1) {
                    while (--lines >= 0) {
                        int count = width;
                        while (--count >= 0) {
                            destIdx += step;
                            srcIdx++;
                            // Copies only pixels whose alpha byte is nonzero; partial alpha is
                            // copied as is, not blended.
                            if ((source[srcIdx] & ~0xffffff) != 0) {
                                target[destIdx] = source[srcIdx];
                            }
                        }
                        destIdx += destEOL;
                        srcIdx += sourceEOL;
                    }
                } else if (alphaMode == 0 && blendMode != 3) {
                    while (--lines >= 0) {
                        int count = width;
                        while (--count >= 0) {
                            destIdx += step;
                            srcIdx++;
                            int srcAlpha = source[srcIdx] >> 24 & 0xff;
                            if (srcAlpha == 255) {
                                target[destIdx] = source[srcIdx];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int destRB = target[destIdx] & 0xff00ff;
                                int blendedRB = 0xff000000 | destRB + (((source[srcIdx] & 0xff00ff) - destRB) * srcAlpha >> 8) & 0xff00ff;
                                int destG = target[destIdx] & 0xff00;
                                target[destIdx] = (srcAlpha * ((source[srcIdx] & 0xff00) - destG) >> 8) + destG & 0xff00 | blendedRB;
                            }
                        }
                        destIdx += destEOL;
                        srcIdx += sourceEOL;
                    }
                } else {
                    if (blendMode != 3) {
                        while (--lines >= 0) {
                            int count = width;
                            while (--count >= 0) {
                                destIdx += step;
                                srcIdx++;
                                int destAlpha = target[destIdx] >> 24 & 0xff;
                                int srcAlpha = source[srcIdx] >> 24 & 0xff;
                                // A transparent target or an opaque source is copied with its own
                                // alpha; a transparent source leaves the target unchanged.
                                if (destAlpha == 0 || srcAlpha == 255) {
                                    target[destIdx] = source[srcIdx];
                                } else if (srcAlpha != 0) {
                                    if (destAlpha == 255) {
                                        int destRB = target[destIdx] & 0xff00ff;
                                        int blendedRB = 0xff000000 | destRB + (((source[srcIdx] & 0xff00ff) - destRB) * srcAlpha >> 8) & 0xff00ff;
                                        int destG = target[destIdx] & 0xff00;
                                        target[destIdx] = blendedRB | destG + (((source[srcIdx] & 0xff00) - destG) * srcAlpha >> 8) & 0xff00;
                                    } else {
                                        int outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8;
                                        if (outAlpha == 0) {
                                            target[destIdx] = 0;
                                        } else {
                                            int destWeight = destAlpha * (255 - srcAlpha);
                                            int red = (((target[destIdx] >> 16 & 0xff) * destWeight >> 8) + (source[srcIdx] >> 16 & 0xff) * srcAlpha) / outAlpha;
                                            int green = (((target[destIdx] >> 8 & 0xff) * destWeight >> 8) + (source[srcIdx] >> 8 & 0xff) * srcAlpha) / outAlpha;
                                            int blue = ((destWeight * (target[destIdx] & 0xff) >> 8) + srcAlpha * (source[srcIdx] & 0xff)) / outAlpha;
                                            if (red > 255) {
                                                red = 255;
                                            }
                                            if (green > 255) {
                                                green = 255;
                                            }
                                            if (blue > 255) {
                                                blue = 255;
                                            }
                                            target[destIdx] = blue | (green << 8 | (red << 16 | outAlpha << 24));
                                        }
                                    }
                                }
                            }
                            destIdx += destEOL;
                            srcIdx += sourceEOL;
                        }
                        return;
                    }
                    // color key: skip source pixels equal to the threshold color
                    while (--lines >= 0) {
                        int count = width;
                        while (--count >= 0) {
                            destIdx += step;
                            srcIdx++;
                            // Compares the full ARGB value, alpha included.
                            if (source[srcIdx] != threshold) {
                                target[destIdx] = source[srcIdx];
                            }
                        }
                        destIdx += destEOL;
                        srcIdx += sourceEOL;
                    }
                }
            }
        }
    }


    public static void copyArea(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetOffset, int targetWidth, int sourceX, int sourceY, int width, int height) {
        if (target == null) {
            GLLib.assertCondition(false, "CopyArea: Target is null!");
        }
        if (source == null) {
            GLLib.assertCondition(false, "CopyArea: Source is null!");
        }
        if (target == source) {
            GLLib.assertCondition(false, "CopyArea: Target is same as Source!");
        }
        if (target.length < width * height) {
            GLLib.assertCondition(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }
        if (source.length < sourceWidth * sourceHeight) {
            GLLib.assertCondition(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }
        // Only clipped against the source bounds; the clip rectangle is not used here.
        int startX = sourceX > 0 ? sourceX : 0;
        int endX = sourceX + width < sourceWidth ? sourceX + width : sourceWidth;
        int startY = sourceY > 0 ? sourceY : 0;
        int endY = sourceY + height < sourceHeight ? sourceY + height : sourceHeight;
        if (startX <= endX && startY <= endY) {
            // Columns and rows clipped off the left and top shift the target start. For example,
            // sourceX -3, width 10 and sourceWidth 20 give 7 columns, read from source column 0
            // and written from target column 3.
            int targetIdx = startX - sourceX + (startY - sourceY) * targetWidth - 1 + targetOffset;
            int sourceIdx = startX + startY * sourceWidth - 1;
            int columns = endX - startX;
            int rows = endY - startY;
            while (--rows >= 0) {
                int count = columns;
                while (--count >= 0) {
                    targetIdx++;
                    sourceIdx++;
                    target[targetIdx] = source[sourceIdx];
                }
                // The target rows are targetWidth apart, starting at targetOffset.
                targetIdx += targetWidth - columns;
                sourceIdx += sourceWidth - columns;
            }
        }
    }


    private boolean decodeBytes(int image, byte[] data, int pos, int w, int h) {
        return decodeModule(image, data, pos, w, h, true);
    }


    /**
     * Decodes one w x h module starting at data[pos] into a static buffer shared by all sprites.
     * In int mode the buffer gets palette colors in tempIntBuffer; otherwise it gets raw indices
     * in pixelBuffer. The encoding is chosen by currentSRFormat. The buffer contents stay valid
     * only until the next decode.
     */
    private boolean decodeModule(int index, byte[] data, int pos, int w, int h, boolean intMode) {
        int i = 0;
        int total = w * h;
        // The two constant trues have no effect: the int path is taken exactly when intMode is
        // set.
        boolean useInt = (true & intMode & true);

        if (useInt) {
            // Allocated once on first use and never grown. A larger module only triggers the
            // assertion below.
            if (tempIntBuffer == null) {
                tempIntBuffer = new int[36111];
            }
            if (w * h > tempIntBuffer.length) {
                GLLib.assertCondition(false, "DecodeImage_Algorithm: Module WxH > temp_int.length (" + w + " x " + h + " = " + (w * h) + " > " + tempIntBuffer.length + ")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new byte[36111];
            }
            if (w * h > pixelBuffer.length) {
                GLLib.assertCondition(false, "DecodeImage_Algorithm: Module WxH > temp_byte.length (" + w + " x " + h + " = " + (w * h) + " > " + pixelBuffer.length + ")!  Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            }
        }
        int[] palette = null;
        if (useInt) {
            // When imgFlags bit 16384 is set and renderFlags bit 16 is clear, palette 0 is tried
            // first. Otherwise, or when it yields nothing, the module's own palette is used.
            if ((imgFlags & 16384) != 0 && (renderFlags & 16) == 0) {
                palette = (int[]) getPaletteData(index, getCurrentPalette(0));
            }
            if (palette == null) {
                palette = (int[]) getPaletteData(index, getCurrentPalette(index));
            }
            // Int mode cannot map indices without palette data, so decoding stops here. Byte mode
            // never needs a palette.
            if (palette == null) return false;
        }
        int runColor = 0;
        byte runIndex = 0;
        if (currentSRFormat == 25840) {
            // I64RLE: masked low bits hold the color index, the rest the repeat count
            while (i < total) {
                int value = data[pos++] & 0xFF;
                if (useInt) {
                    runColor = palette[paletteMasks[index] & value];
                } else {
                    runIndex = (byte) (paletteMasks[index] & value);
                }
                // The run length is stored above the index bits and writes count + 1 pixels. With
                // mask 0x3F and shift 6, byte 0xC5 gives index 5 repeated 4 times.
                int count = value >> paletteBits[index];
                while (count >= 0) {
                    if (useInt) {
                        tempIntBuffer[i++] = runColor;
                    } else {
                        pixelBuffer[i++] = runIndex;
                    }
                    count--;
                }
            }
        } else if (currentSRFormat == 10225) {
            // I127RLE: values above 127 start a run of the next color index
            while (i < total) {
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    int color = data[pos++] & 0xFF;
                    if (useInt) {
                        runColor = palette[color];
                    } else {
                        runIndex = (byte) color;
                    }
                    // Header 0x83 repeats the next index 3 times. Header 128 consumes two bytes
                    // and writes nothing.
                    int count = value - 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = runColor;
                        } else {
                            pixelBuffer[i++] = runIndex;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[i++] = palette[value];
                } else {
                    pixelBuffer[i++] = (byte) value;
                }
            }
        } else if (currentSRFormat == 22258) {
            // I256RLE: a negative header starts raw indices, otherwise a repeated index
            int src = pos - 1;
            int dst = -1;
            int last = total - 1;
            if (-1 < last) {
                do {
                    src++;
                    int count = data[src];
                    // A negative header holds header + 128 raw indices, so 0xFD (-3) gives 125.
                    // The do-while always writes at least one pixel, even when the count works out
                    // to 0.
                    if (count < 0) {
                        count += 128;
                        do {
                            dst++;
                            src++;
                            if (useInt) {
                                tempIntBuffer[dst] = palette[data[src] & 0xFF];
                            } else {
                                pixelBuffer[dst] = (byte) (data[src] & 0xFF);
                            }
                        } while (--count > 0);
                    } else {
                        src++;
                        if (useInt) {
                            runColor = palette[data[src] & 0xFF];
                        } else {
                            runIndex = (byte) (data[src] & 0xFF);
                        }
                        do {
                            dst++;
                            if (useInt) {
                                tempIntBuffer[dst] = runColor;
                            } else {
                                pixelBuffer[dst] = runIndex;
                            }
                        } while (--count > 0);
                    }
                } while (dst < last);
            }
        } else if (currentSRFormat == 5632) {
            // I16: two 4-bit indices per byte
            int count = ((total & 1) == 0 ? 0 : 2) + total >> 1;
            while (--count >= 0) {
                byte packed = data[pos++];
                if (useInt) {
                    tempIntBuffer[i++] = palette[packed >> 4 & 0xF];
                    tempIntBuffer[i++] = palette[packed & 0xF];
                } else {
                    pixelBuffer[i++] = (byte) (packed >> 4 & 0xF);
                    pixelBuffer[i++] = (byte) (packed & 0xF);
                }
            }
        } else if (currentSRFormat == 1024) {
            // I4: four 2-bit indices per byte
            int count = ((total & 3) == 0 ? 0 : 4) + total >> 2;
            while (--count >= 0) {
                byte packed = data[pos++];
                if (useInt) {
                    tempIntBuffer[i++] = palette[packed >> 6 & 3];
                    tempIntBuffer[i++] = palette[packed >> 4 & 3];
                    tempIntBuffer[i++] = palette[packed >> 2 & 3];
                    tempIntBuffer[i++] = palette[packed & 3];
                } else {
                    pixelBuffer[i++] = (byte) (packed >> 6 & 3);
                    pixelBuffer[i++] = (byte) (packed >> 4 & 3);
                    pixelBuffer[i++] = (byte) (packed >> 2 & 3);
                    pixelBuffer[i++] = (byte) (packed & 3);
                }
            }
        } else if (currentSRFormat == 512) {
            // I2: eight 1-bit indices per byte
            int count = ((total & 7) == 0 ? 0 : 8) + total >> 3;
            while (--count >= 0) {
                byte packed = data[pos++];
                if (useInt) {
                    tempIntBuffer[i++] = palette[packed >> 7 & 1];
                    tempIntBuffer[i++] = palette[packed >> 6 & 1];
                    tempIntBuffer[i++] = palette[packed >> 5 & 1];
                    tempIntBuffer[i++] = palette[packed >> 4 & 1];
                    tempIntBuffer[i++] = palette[packed >> 3 & 1];
                    tempIntBuffer[i++] = palette[packed >> 2 & 1];
                    tempIntBuffer[i++] = palette[packed >> 1 & 1];
                    tempIntBuffer[i++] = palette[packed & 1];
                } else {
                    pixelBuffer[i++] = (byte) (packed >> 7 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 6 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 5 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 4 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 3 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 2 & 1);
                    pixelBuffer[i++] = (byte) (packed >> 1 & 1);
                    pixelBuffer[i++] = (byte) (packed & 1);
                }
            }
        } else if (currentSRFormat == 22018) {
            // I256: one index per byte
            int remaining = total;
            while (--remaining >= 0) {
                if (useInt) {
                    tempIntBuffer[i] = palette[data[pos] & 0xFF];
                } else {
                    pixelBuffer[i] = (byte) (data[pos] & 0xFF);
                }
                i++;
                pos++;
            }
        } else if (currentSRFormat == -23198) {
            // A256_I256: alpha byte followed by an index byte
            int remaining = total;
            while (--remaining >= 0) {
                if (useInt) {
                    // The stored alpha replaces whatever alpha the palette color carried; only its
                    // low 24 bits are kept.
                    int alpha = (data[pos++] & 0xFF) << 24;
                    tempIntBuffer[i] = palette[data[pos++] & 0xFF] & 0xFFFFFF | alpha;
                } else {
                    pos++;
                    pixelBuffer[i] = (byte) (data[pos] & 0xFF);
                    pos++;
                }
                i++;
            }
        } else if (currentSRFormat == -22976) {
            // A256_I64RLE: I64RLE color data, then run-length alpha data
            while (i < total) {
                int value = data[pos++] & 0xFF;
                if (useInt) {
                    runColor = palette[paletteMasks[index] & value];
                } else {
                    runIndex = (byte) (paletteMasks[index] & value);
                }
                int count = value >> paletteBits[index];
                while (count >= 0) {
                    if (useInt) {
                        tempIntBuffer[i++] = runColor;
                    } else {
                        pixelBuffer[i++] = runIndex;
                    }
                    count--;
                }
            }
            // The alpha stream begins where the color stream ended, so pos must not be reset between
            // the two passes. Only the top byte of each decoded color is replaced.
            int pixel = 0;
            while (pixel < total) {
                int value = data[pos++] & 0xFF;
                // Any byte other than 254 is the alpha of a single pixel, so an alpha of 254 can
                // only be stored as a run. For example, 254, 10, 128 sets alpha 128 on the next 10
                // pixels.
                if (value == 254) {
                    // 254 marks an alpha run: count, then alpha
                    int count = data[pos++] & 0xFF;
                    int alpha = data[pos++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                        }
                        pixel++;
                        count--;
                    }
                } else {
                    if (useInt) {
                        tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                    }
                    pixel++;
                }
            }
        } else if (currentSRFormat == -24281) {
            // A256_I127RLE: I127RLE color data, then run-length alpha data
            while (i < total) {
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    int color = data[pos++] & 0xFF;
                    if (useInt) {
                        runColor = palette[color];
                    } else {
                        runIndex = (byte) color;
                    }
                    int count = value - 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = runColor;
                        } else {
                            pixelBuffer[i++] = runIndex;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[i++] = palette[value];
                } else {
                    pixelBuffer[i++] = (byte) value;
                }
            }
            int pixel = 0;
            while (pixel < total) {
                int value = data[pos++] & 0xFF;
                if (value == 254) {
                    int count = data[pos++] & 0xFF;
                    int alpha = data[pos++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                        }
                        pixel++;
                        count--;
                    }
                } else {
                    if (useInt) {
                        tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                    }
                    pixel++;
                }
            }
        } else if (currentSRFormat == -23978) {
            // A256_I256RLE: headers above 127 start raw indices, others a repeated index
            while (i < total) {
                int count = data[pos++] & 0xFF;
                // This is the opposite sign rule from I256RLE. Here a header of 128 or 0 consumes
                // its bytes but writes no pixel, because the loops test before writing.
                if (count > 127) {
                    count -= 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i] = palette[data[pos] & 0xFF];
                        } else {
                            pixelBuffer[i] = (byte) (data[pos] & 0xFF);
                        }
                        i++;
                        pos++;
                        count--;
                    }
                } else {
                    if (useInt) {
                        runColor = palette[data[pos] & 0xFF];
                    } else {
                        runIndex = (byte) (data[pos] & 0xFF);
                    }
                    pos++;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = runColor;
                        } else {
                            pixelBuffer[i++] = runIndex;
                        }
                        count--;
                    }
                }
            }
            int pixel = 0;
            while (pixel < total) {
                int value = data[pos++] & 0xFF;
                if (value == 254) {
                    int count = data[pos++] & 0xFF;
                    int alpha = data[pos++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                        }
                        pixel++;
                        count--;
                    }
                } else {
                    if (useInt) {
                        tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                    }
                    pixel++;
                }
            }
        } else {
            switch (currentSRFormat) {
                case 22018:
                GLLib.debugLog("    -. ENCODE_FORMAT_I256");
                break;
                case 22258:
                GLLib.debugLog("    -. ENCODE_FORMAT_I256RLE");
                break;
                case 1024:
                GLLib.debugLog("    -. ENCODE_FORMAT_I4");
                break;
                case 5632:
                GLLib.debugLog("    -. ENCODE_FORMAT_I16");
                break;
                case 25840:
                GLLib.debugLog("    -. ENCODE_FORMAT_I64RLE");
                break;
                case -24281:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I127RLE");
                break;
                case -23978:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I256RLE");
                break;
                case -23198:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I256");
                break;
                case -24280:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I128");
                break;
                case -22976:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I64RLE");
                break;
                case -24476:
                GLLib.debugLog("    -. ENCODE_FORMAT_A256_I64");
                break;
                case 933:
                GLLib.debugLog("    -. ENCODE_FORMAT_A8_I32");
                break;
                case 1443:
                GLLib.debugLog("    -. ENCODE_FORMAT_A32_I8");
                break;
                case 512:
                GLLib.debugLog("    -. ENCODE_FORMAT_I2");
                break;
                case 10225:
                GLLib.debugLog("    -. ENCODE_FORMAT_I127RLE");
            }
            GLLib.assertCondition(false, "ERROR : sprite encoding for " + Integer.toHexString(currentSRFormat) + " is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
        }
        // True only says decoding ran; the pixels are read from the shared static buffer, not
        // returned.
        return true;
    }


    private boolean isFrameCached(int pal, int[] imgData, int x) {
        // The null test on altCacheImages must come first, because the later checks index into it.
        // A frame counts as cached only when its slot for the current first palette is filled and
        // the indexOf value of imgData from x matches the stored hash.
        return (this.altCacheImages != null)
                && (this.altCacheImages[this.currentPalettes[0]][pal] != null)
                && (indexOf(imgData, x) == this.cachedHashes[this.currentPalettes[0]][pal]);
    }


    /**
     * Always reports that nothing was drawn.
     */
    private boolean renderPlaceholder(Graphics g, int frameIdx, int paletteIdx, int flags, int flip) {
        return false;
    }


    /**
     * Returns true whether the frame was drawn or skipped by clipFrameElement. The indexed data is
     * expanded with palette 0, and drawRgb is used only when renderRgbPlaceholder declines and
     * pixels exist. The row stride is GLLib.rgbWidth.
     */
    private boolean renderFrame(Graphics g, int frameIdx, int x, int y, int w, int h, int palIdx) {
        if (!clipFrameElement(g, frameIdx, x, y, palIdx)) {
            int[] pal = GLLib.buildIndexedRgb(
                g,
                this.frameData[frameIdx],
                (int[]) getPaletteData(0, getCurrentPalette(0)),
                x,
                y,
                w,
                h, palIdx,
                paletteHasAlpha,
                paletteHasPartialAlpha,
                true);
            if (!renderRgbPlaceholder(g, frameIdx, x, y, pal, palIdx) && (pal != null)) {
                GLLib.drawRGB(g, pal, 0, GLLib.rgbWidth, x, y, GLLib.rgbWidth, GLLib.rgbHeight, GLLib.rgbHasAlpha, true, 0, -1, false);
            }
        }
        return true;
    }


    /**
     * Always reports that nothing was drawn.
     */
    private boolean renderRgbPlaceholder(Graphics g, int frameIdx, int x, int y, int[] rgb, int palIdx) {
        return false;
    }


    // Draws either raw RGB data or an image, whichever one is given.
    private boolean renderFrameData(Graphics g, int frameIdx, int[] rgb, Image image, int x, int y, int w, int h, int palIdx) {
        boolean drawn;
        // A frame taken by clipFrameElement still counts as drawn.
        if (clipFrameElement(g, frameIdx, x, y, palIdx)) {
            drawn = true;
        } else {
            int[] pixels;
            // Exactly one source must be given. Both or neither returns false without drawing.
            if (rgb != null && image == null) {
                pixels = GLLib.buildRgb(g, rgb, x, y, w, h, palIdx, paletteHasAlpha, paletteHasPartialAlpha, true);
            } else {
                if (image == null || rgb != null) {
                    return false;
                }
                pixels = GLLib.buildImageRgb(g, image, x, y, w, h, palIdx, paletteHasAlpha, paletteHasPartialAlpha, true);
            }
            if (!renderRgbPlaceholder(g, frameIdx, x, y, pixels, palIdx) && pixels != null) {
                GLLib.drawRGB(g, pixels, 0, GLLib.rgbWidth, x, y, GLLib.rgbWidth, GLLib.rgbHeight, GLLib.rgbHasAlpha, true, 0, -1, false);
            }
            drawn = true;
        }
        return drawn;
    }


    /**
     * Only img is validated; a null img is logged and reported as invalid.
     */
    private boolean checkOperation(Object img, int x, int y, int w, int h, int flags, int anchorX, int anchorY) {
        boolean valid = false;
        if (img == null) {
            GLLib.debugLog("ERROR\t\t: CheckOperation img is null");
        } else {
            valid = true;
        }
        return valid;
    }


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
		byte[] output;
		byte[] orig;
		int i, j;
		int x, y;
		int next;
		orig = src_image;
		i = 0;

		if ((flags & 7) != 0) {
			if (output_image != null) {
				if (output_image.length < (width * height))
					GLLib.assertCondition(
									false,
									"TransformRGB ERROR: The output_image buffer specified is not big enough");
				output = output_image;
			} else {
				output = getPixelByteBufferSized( src_image, width, height );

				if (output.length < (width * height))
					GLLib.assertCondition(
							false,
							"TransformRGB ERROR: The output buffer specified is not big enough ("
									+ width
									+ " x "
									+ height
									+ " = "
									+ (width * height)
									+ " > "
									+ output.length
									+ ")! (increase GLLibConfig.TMP_BUFFER_SIZE)");
			}

			switch (flags & 7) {
			case 1: // Flip horizontally
				j = width * height;
				i = (height - 1) * width;
				while (--height >= 0) {
					x = width;
					while (--x >= 0) {
						output[--j] = orig[i++];
					}

					// The row loop has moved i forward by width, so stepping back two widths lands
					// on the start of the row above.
					i -= width << 1;
				}
				break;

			case 2: // Flip vertically
				j = (height - 1) * width;
				while (--height >= 0) {
					System.arraycopy(orig, i, output, j, width);
					j -= width;
					i += width;
				}
				break;

			case 3: // Rotate 180
				i = width * height - 1;
				j = 0;
				while (i >= 0) {
					output[j] = orig[i];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;

			} // Switch

			orig = output;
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
		int[] output;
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
					GLLib.assertCondition(false,
									"TransformRGB ERROR: The output_image buffer specified is not big enough");
				}
				output = output_image;
			} else {
				// Without output_image the result lives in a shared static buffer that the next
				// call overwrites.
				output = getPixelIntBufferSized( src_image, width, height );
				if (output.length < (width * height)) {
					GLLib.assertCondition(false,
							"TransformRGB ERROR: The output buffer specified is not big enough ("
									+ width + " x " + height + " = "
									+ (width * height) + " > " + output.length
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
						output[--j] = orig[i++];
					}

					i -= width << 1;
				}
				break;

			case 2: // Flip vertically
				j = (height - 1) * width;
				while (--height >= 0) {
					System.arraycopy(orig, i, output, j, width);
					j -= width;
					i += width;
				}
				break;

			case 3: // Rotate 180
				i = width * height - 1;
				j = 0;
				while (i >= 0) {
					output[j++] = orig[i--];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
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
						output[--j] = orig[i];
						i -= height;
					}
					i = next;
				}
				break;
			}
			orig = output;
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


	private int findModuleExtraOffset(int module) {
		// The table holds (key, value) pairs. A null table or a missing key gives -1.
		for (int i = 0; moduleExtraIndex != null && i < moduleExtraIndex.length;) {
			if (moduleExtraIndex[i + 0] == module) {
				return moduleExtraIndex[i + 1];
			}
			i += 2;
		}
		return -1;
	}


	private static final void validateSpriteFlags(int spriteFlags) {
		if ((spriteFlags & 2) != 0)
			GLLib.assertCondition(false,
							"Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
		if ((spriteFlags & 0x40) != 0)
			GLLib.assertCondition(false,
							"Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
		if ((spriteFlags & 8192) != 0)
			GLLib.assertCondition(false,
							"Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
		if ((spriteFlags & 2048) != 0)
			GLLib.assertCondition(
							false,
							"Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
		if ((spriteFlags & 4194304) != 0)
			GLLib.assertCondition(false,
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
     * Returns the offset just past the frame module records. A count of zero allocates nothing and keeps
     * any arrays from an earlier read.
     */
	private int readFrameModules(int offset, byte[] data) {
		int i;
		int pos = offset;
		int modulesCount = 0;
		modulesCount = (data[pos++] & 0xFF);
		modulesCount += ((data[pos++] & 0xFF) << 8);
		if (modulesCount > 0) {
			if ((flags & 0x00100000) != 0) {
				fmoduleModulesShort = new short[modulesCount];
			} else {
				fmoduleModulesByte = new byte[modulesCount];
			}
			fmoduleX = new short[modulesCount];
			fmoduleY = new short[modulesCount];
			fmoduleFlagBytes = new byte[modulesCount];
			if ((flags & 0x00004000) != 0) {
				fmodulePalettes = new byte[modulesCount];
			}
			// Record size depends on the flags: 4 bytes with none of them set, 8 bytes with
			// 0x00100000, 0x00000400 and 0x00004000 all set.
			for (i = 0; i < modulesCount; i++) {
				if ((flags & 0x00100000) != 0) {
					fmoduleModulesShort[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				} else {
					fmoduleModulesByte[i] = data[pos++];
				}
				if ((flags & 0x00000400) != 0) {
					fmoduleX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					fmoduleY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				} else {
					// Single-byte values are signed, so 0xFF reads as -1.
					fmoduleX[i] = data[pos++];
					fmoduleY[i] = data[pos++];
				}

				if ((flags & 0x00004000) != 0) {
					fmodulePalettes[i] = data[pos++];
				}
				fmoduleFlagBytes[i] = data[pos++];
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

		currentSRFormat = (short) ((data[pos++] & 0xFF));
		currentSRFormat += ((data[pos++] & 0xFF) << 8);

		imageCount = (byte) ((data[pos++] & 0xFF));
		paletteCounts = new int[imageCount];
		// Arrays kept from an earlier load are reused and must already hold at least imageCount
		// entries.
		if (paletteSizes == null) {
			paletteSizes = new int[imageCount];
		}
		if (frameRects == null) {
			frameRects = new short[imageCount << 1];
		}
		currentPalettes = new int[imageCount];

		// parse the different palettes
		for (i = 0; i < imageCount; i++) {
			paletteCounts[i] = (data[pos++] & 0xFF);
			if (paletteCount < paletteCounts[i])
				paletteCount = paletteCounts[i];

			// paletteCount is the running maximum across all levels, so one level above 20 is
			// enough to trigger this.
			if (paletteCount > 20) { // check that we are not using more
				// palettes than allowed
				GLLib.assertCondition(
								false,
								"Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
			}
			palettesize = (data[pos++] & 0xFF);
			// 0 means 256 pallete
			if (palettesize == 0) {
				palettesize = 256;
			}
			paletteSizes[i] = palettesize;
			allocateImagePaletteData(imageCount);

			// parse pixels
			pos = readPaletteColors(pos, data, width, palettesize, i, bitspriteflags);
		}
		if ( currentSRFormat == (short) 0x64F0 || currentSRFormat == (short) 0xA640) {
			if (paletteMasks == null) {
				paletteMasks = new int[imageCount];
				paletteBits = new int[imageCount];
			}
			for (i = 0; i < imageCount; i++) {
				int mask = paletteSizes[i] - 1;
				paletteMasks[i] = 1;
				paletteBits[i] = 0;

				// Rounds each palette size up to a power of two: 256 gives mask 255 and 8 bits, 16
				// gives 15 and 4, and 5 gives 7 and 3.
				while (mask != 0) {
					mask >>= 1;
					paletteMasks[i] <<= 1;
					paletteBits[i]++;
				}
				paletteMasks[i]--;
			}
		}
		// parse caches

		for (i = 0; i < imageCount; i++) {
			int imageIndex;

			int boundsX = (data[pos++] & 0xFF);
			boundsX += ((data[pos++] & 0xFF) << 8);
			int boundsY = (data[pos++] & 0xFF);
			boundsY += ((data[pos++] & 0xFF) << 8);
			frameRects[(i << 1)] = (short) boundsX;
			frameRects[(i << 1) + 1] = (short) boundsY;

			// 32-bit little-endian length of the block copied below.
			int framesize = (data[pos++] & 0xFF);
			framesize += ((data[pos++] & 0xFF) << 8);
			framesize += ((data[pos++] & 0xFF) << 16);
			framesize += ((data[pos++] & 0xFF) << 24);
			imageIndex = getPaletteCount(i);
			// Sized from paletteCount only on the first level, so it must already hold the maximum
			// by this point.
			if (cacheImages == null) {
				cacheImages = new Image[paletteCount][];
			}
			if (frameByteRowsList == null) {
				frameByteRowsList = new byte[imageCount][];
			}

			frameByteRowsList[i] = new byte[framesize];
			System.arraycopy(data, pos, frameByteRowsList[i], 0, framesize);
			pos += framesize;

			// Every palette slot gets a frame array; with loadMode 2 the frames are not refreshed
			// here.
			for (frameIndex = 0; frameIndex < imageIndex; frameIndex++) {
				setPaletteForAllImages(frameIndex);
				if (cacheImages[frameIndex] == null) {
					cacheImages[frameIndex] = new Image[moduleCount];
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
		setPaletteForAllImages(0);

		flags |= 0x20000000;	
		// return the offset of the remaining sprite data
		return pos;
	}


	public static final int getFrameShort(short[] table, int frameNum) {
		// Reads entry 2 of the record for frameNum in a table of getFrameDataIndex() entries per
		// frame.
		return table[(getFrameDataIndex() * frameNum) + 0x02];
	}


	private void setFrameFlagHigh(byte frameFlag, int param) {
		// keep the low byte and store the flag in the second byte
		frameColors[param] &= 0x000000FF;
		frameColors[param] += ((frameFlag & 0xFF) << 8);
	}


	private void storeBitmap2(int frameNum, Image image, int imageId,
			int[] imageIds) {
		// The bitmap is stored under the first current palette only.
		altCacheImages2[currentPalettes[0]][frameNum] = image;
		bitmapTableIndices[currentPalettes[0]][frameNum] = indexOf(imageIds, imageId);
	}



    // Draws a primitive module (rect, arc, triangle, line or gradient); bits 1, 2 and 4 of moduleOp flip X, flip Y and rotate.
    private void drawEffect( Graphics g, int module, int w, int h, int x, int y, int moduleOp)
    {
	    int c = getModuleColor( module);

		g.setColor( GLLib.toDeviceColor( c));

		switch( getModuleFlags( module))
		{
			case 1:	// rectangle
				GLLib.drawRect( g, x, y, w-1, h-1, true );
				break;

			case 2:	// filled rectangle
				// Only partly transparent colours use the alpha fill. A colour whose top byte is 0
				// is filled opaque, just like 0xFF.
				if( (c & 0xFF000000) != 0xFF000000 && (c & 0xFF000000) != 0 )
				{
					GLLib.setAlphaColor(c);
					GLLib.fillAlphaRect( g, x, y, w, h);
					break;
				}
				GLLib.fillRect( g, x, y, w, h, true );
				break;

			case 3:	// arc
			case 4:	// filled arc
			{
				int idx = findModuleExtraOffset( module);

				// Modules with no extra data entry draw nothing.
				if( idx == -1)
					break;

				int start = moduleExtraData[idx+0];
				int extent = moduleExtraData[idx+1];

	    		if( (moduleOp & 1) != 0 )
	    			start = 90 - start;

			    if( (moduleOp & 2) != 0 ) { start = -start; extent = -extent; }

			    if( (moduleOp & 4) != 0 ) start = start-90;

				if( getModuleFlags( module) == 3)
					GLLib.drawArc(g, x, y, w, h, start, extent, true );
				else
					GLLib.fillArc(g, x, y, w, h, start, extent, true );

				break;
			}

			case 6:	// triangle
			case 7:	// filled triangle
			{
				int idx = findModuleExtraOffset( module);
				if( idx == -1)
					break;

				// The second and third vertices are offsets from the first vertex at (x, y).
				int x2 = moduleExtraData[idx+0];
				int y2 = moduleExtraData[idx+1];
				int x3 = moduleExtraData[idx+2];
				int y3 = moduleExtraData[idx+3];

		    	if( GLLib.isOptionEnabled( 18 ) )
	    		{
					int scaleX =  GLLib.getScaleX();
					int scaleY =  GLLib.getScaleY();

	                // Offsets are scaled by percent, so an offset of 40 at 150 becomes 60.
	                x2 =  (x2*scaleX)/100;
	                y2 =  (y2*scaleY)/100;

	                x3 =  (x3*scaleX)/100;
	                y3 =  (y3*scaleY)/100;
	    		}

				int xOff=x, yOff=y;
				// Negating the offsets mirrors the shape. The origin then shifts by the largest
				// offset so the shape starts at x again: offsets 10 and 30 move it to x+30.
				if( (moduleOp & 1) != 0 )
				{
					x2 = -x2;
					x3 = -x3;
					xOff += Math.abs(x2)>Math.abs(x3) ? Math.abs(x2) : Math.abs(x3);
				}

				if( (moduleOp & 2) != 0 )
				{
					y2 = -y2;
					y3 = -y3;
					yOff += Math.abs(y2)>Math.abs(y3) ? Math.abs(y2) : Math.abs(y3);
				}

				if( (moduleOp & 4) != 0 )
				{
					// Rotation maps each offset (dx, dy) to (-dy, dx) and rebuilds the origin from
					// the shifts the flips already made, so the flips must run first.
					int dim = Math.abs(y2)>Math.abs(y3) ? Math.abs(y2) : Math.abs(y3);
					int xTemp = xOff;
					int xTemp2 = x2;
					int xTemp3 = x3;

					xOff = x - (yOff-y) + dim;
					yOff = y + (xTemp-x);
					x2 = -y2; y2 = xTemp2;
					x3 = -y3; y3 = xTemp3;
				}

				if( getModuleFlags( module) == 6)
				{
    				GLLib.drawLine(g, xOff, yOff, xOff+x2, yOff+y2, true );
					GLLib.drawLine(g, xOff+x2, yOff+y2, xOff+x3, yOff+y3, true );
					GLLib.drawLine(g, xOff, yOff, xOff+x3, yOff+y3, true );
				}
				else	//filled
				{
					GLLib.fillTriangle(g, xOff, yOff, xOff+x2, yOff+y2, xOff+x3, yOff+y3, true );
				}
				break;
			}

			case 8:	// line
			{
				// The line runs along the diagonal of the w by h box.
				int x1=x, y1=y;
				int x2=x+w, y2=y+h;
				int temp;

				if( (moduleOp & 1) != 0 ) { temp = x2; x2 = x1; x1 = temp; }
				if( (moduleOp & 2) != 0 ) { temp = y2; y2 = y1; y1 = temp; }
				// Rotation swaps the X ends again, so flip X combined with rotation leaves X as it
				// was.
				if( (moduleOp & 4) != 0 ) { temp = x1; x1 = x2; x2 = temp; }
				GLLib.drawLine(g, x1, y1, x2, y2, true );
				break;
			}

			case 9: // gradient
			{
				int idx = findModuleExtraOffset( module);

	    		if( idx == -1)
	    			break;

	    	    // The second colour is built from two 16-bit halves, low half first: 0x00FF and
	    	    // 0xFF00 give 0xFF0000FF.
	    	    int secondColor = (moduleExtraData[idx+0] & 0xFFFF) | ((moduleExtraData[idx+1] << 16) & 0xFFFF0000);
	    		short gradientType = moduleExtraData[idx+2];

	    		int color1 = c, color2 = secondColor;

	    		// Types 0 and 1 swap their colours on flip X; all other types swap on flip Y.
	    		if( (moduleOp & 1) != 0 && gradientType<2 ) { color1 = secondColor; color2 = c; }
	    		if( (moduleOp & 2) != 0 && gradientType>1 ) { color1 = secondColor; color2 = c; }

	    		int colorChanges = 4;
	    		if( gradientType==0 )
	    			colorChanges = 4;
	    		else if( gradientType==1 )
	    			colorChanges = 8;
	    		else if( gradientType==2 )
	    			colorChanges = 16;
	    		else
	    			colorChanges = 32;

	    		if( (moduleOp & 4) != 0 )
	    		{
	    			// Rotation remaps 4 to 16, 8 to 32, 16 to 8 and 32 to 4.
	    			if( colorChanges==4 ) colorChanges = 16;
	    			else if( colorChanges==8 ) colorChanges = 32;
	    			else if( colorChanges==16 ) colorChanges = 8;
	    			else if( colorChanges==32 ) colorChanges = 4;
	    		}

	    		// The plain gradient is used only when both colours are fully opaque.
	    		if( ((color1>>24)&0xFF)==255 && ((color2>>24)&0xFF)==255 )
	    		{
	    			GLLib.fillGradientRect( g, x, y, w, h, color1, color2, colorChanges);
	    		}
	    		else
	    		{
	    			GLLib.fillGradientRectAlpha( g, x, y, w, h, color1, color2, colorChanges);
	    		}
	    		break;
			}

			default:
				break;
		}
    }


    private void reportUnknownEffect( int buffer[], int offset, int stride, int bufferW, int bufferH)
    {
    	GLLib.debugLog( "Unknown Cache Effect is set: " + cacheEffectTypes[ 0]);
    }


    //---------------------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------------------------------------

    //DRAW RECT ARGB
	public static void drawRectOutlineARGB(int destBuffer[], int buffer_w, int buffer_h, int blendMode, int x, int y, int w, int h, int color)
	{
		// Line endpoints are inclusive, so the outline covers x to x+w and y to y+h, which is w+1
		// by h+1 pixels.
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y, x + w, y	, 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y, x, 	 y + h	, 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x + w, y, 	x + w, y + h , 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y + h, 	x + w, y + h , 	color );
	}


    // blendMode 0 treats the destination as opaque, any other value blends with the destination alpha
	public static void drawLineARGB(int destBuffer[], int destBuffer_w, int destBuffer_h, int blendMode, int x1, int y1, int x2, int y2, int color)
	{
		if( destBuffer == null )
			GLLib.assertCondition( false, "DrawLineARGB: Target is null!" );

		if( destBuffer.length < destBuffer_w * destBuffer_h )
			GLLib.assertCondition( false, "DrawLineARGB: Target array is smaller than the dimensions indicate!" );

		int colorAlpha = (color >> 24) & 0xFF;

		// Do not draw fully transparent color
		if (colorAlpha==0)
			return;

		//clipping, do not draw outside of the own source buffer
		final int clipX    = Sprite.clipX > 0 ? Sprite.clipX : 0;
		// The clip used here is the Sprite clip intersected with the buffer bounds, so pixels are
		// never written outside destBuffer_w by destBuffer_h.
		final int clipX2   = Sprite.clipX + Sprite.clipWidth < destBuffer_w ? Sprite.clipX + Sprite.clipWidth : destBuffer_w;
		final int clipY    = Sprite.clipY > 0 ? Sprite.clipY : 0;
		final int clipY2   = Sprite.clipY + Sprite.clipHeight < destBuffer_h ? Sprite.clipY + Sprite.clipHeight : destBuffer_h;
		final int clipMaxX = clipX2 - 1;
		final int clipMaxY = clipY2 - 1;

		// A line whose bounding box misses the clip is rejected before any stepping.
		if( ((x1>x2)?x1:x2) < clipX || ((x1<x2)?x1:x2) > clipMaxX ||
			((y1>y2)?y1:y2) < clipY || ((y1<y2)?y1:y2) > clipMaxY  )
			return;

		//---

		// walk along the longer ("major") axis and step the other ("minor") one
		int dif1 = x2-x1;
		int dif2 = y2-y1;
		// The major axis is the one with the larger extent, and ties go to X.
		final boolean swapCoords = (dif2<0?-dif2:dif2) > (dif1<0?-dif1:dif1);

		final int major1    = ( swapCoords ? y1       : x1       );
		final int major2    = ( swapCoords ? y2       : x2       );
		final int minor1    = ( swapCoords ? x1       : y1       );
		final int minor2    = ( swapCoords ? x2       : y2       );
		final int clpMajor  = ( swapCoords ? clipY    : clipX    );
		final int clpMajor2 = ( swapCoords ? clipMaxY : clipMaxX );
		final int clpMinor  = ( swapCoords ? clipX    : clipY    );
		final int clpMinor2 = ( swapCoords ? clipMaxX : clipMaxY );

		// always draw in increasing major direction
		int majorStart, majorEnd, minor, minorEnd;
	    if (major1 > major2)
	    {
	        majorStart = major2;
	        majorEnd   = major1;
	        minor      = minor2;
	        minorEnd   = minor1;
	    }
	    else
	    {
	        majorStart = major1;
	        majorEnd   = major2;
	        minor      = minor1;
	        minorEnd   = minor2;
	    }

	    int difMajor = majorEnd - majorStart;
	    int dif = minorEnd - minor;
	    int difMinor = (dif<0?-dif:dif);
	    // The error term starts at half the major length. Each major step subtracts difMinor, and
	    // when the term goes negative, minor moves one step and difMajor is added back.
	    int f = difMajor / 2;
	    int inc = minor < minorEnd ? 1 : -1;

	    // skip the part before the clip area along the major axis
	    int major;
	    if( majorStart < clpMajor )
	    {
	    	// Stepping one pixel at a time keeps the error term the same as in an unclipped draw,
	    	// so the visible part lands on the same pixels.
	    	for( ; majorStart < clpMajor; majorStart++ )
	    	{
	    		f -= difMinor;
	    		if( f < 0 ) { minor += inc; f += difMajor; }
	    	}
	    	major = clpMajor;
	    }
	    else
	    	major = majorStart;

	    // skip the part outside the clip area along the minor axis
	    while( (minor < clpMinor || minor > clpMinor2) && major <= majorEnd )
	    {
	    	major++;
	    	f -= difMinor;
	    	if( f < 0 ) { minor += inc; f += difMajor; }
	    }

	    // Both endpoints are drawn. Going from major 2 to end 10 draws 9 pixels, and a count of
	    // zero or less draws nothing.
	    int cnt = (majorEnd < clpMajor2 ? majorEnd : clpMajor2) - (major - 1);

	    int x, majorInc, minorInc;
	    if( swapCoords )
	    {
	    	// When Y is the major axis, a major step moves one row and a minor step moves one
	    	// column; otherwise it is the reverse.
	    	x = major * destBuffer_w + minor;
	    	majorInc = destBuffer_w;
	    	minorInc = inc;
	    }
	    else
	    {
	    	x = minor * destBuffer_w + major;
	    	minorInc = inc > 0 ? destBuffer_w : -destBuffer_w;
	    	majorInc = 1;
	    }

	    if ( colorAlpha==255 )
	    {
	    	while( --cnt >= 0 )
	    	{
	    		destBuffer[x] = color;
	    		x += majorInc;
	    		f -= difMinor;
	    		if( f < 0 )
	    		{
	    			minor += inc;
	    			x += minorInc;
	    			f += difMajor;
	    			// Minor only moves one way, so once it leaves the clip no later pixel can be
	    			// visible.
	    			if( minor < clpMinor || minor > clpMinor2 )
	    				return;
	    		}
	    	}
	    	return;
	    }

	    if( blendMode == 0 )
	    {
	    	while( --cnt >= 0 )
	    	{
	    		// Red and blue are blended together in one int under the 0xff00ff mask, and green
	    		// on its own. The result is always written opaque. Red 255 at alpha 128 over black
	    		// gives (255*128) >> 8 = 127.
	    		int destRB = destBuffer[x] & 0xff00ff;
	    		int destG = destBuffer[x] & 0xff00;
	    		destBuffer[x] = 0xff000000
	    				| ((destRB + ((((color & 0xff00ff) - destRB) * colorAlpha) >> 8)) & 0xff00ff)
	    				| ((destG + ((((color & 0xff00) - destG) * colorAlpha) >> 8)) & 0xff00);
	    		x += majorInc;
	    		f -= difMinor;
	    		if( f < 0 )
	    		{
	    			minor += inc;
	    			x += minorInc;
	    			f += difMajor;
	    			if( minor < clpMinor || minor > clpMinor2 )
	    				return;
	    		}
	    	}
	    	return;
	    }

	    while( --cnt >= 0 )
	    {
	    	// A transparent destination takes the source as it is, and an opaque one is blended
	    	// exactly as in blend mode 0.
	    	int alpha = (destBuffer[x] >> 24) & 0xff;

	    	if (alpha == 0) {
	    		destBuffer[x] = color;
	    	} else if (alpha == 255) {
	    		int destRB = destBuffer[x] & 0xff00ff;
	    		int destG = destBuffer[x] & 0xff00;
	    		destBuffer[x] = 0xff000000
	    				| ((destRB + ((((color & 0xff00ff) - destRB) * colorAlpha) >> 8)) & 0xff00ff)
	    				| ((destG + ((((color & 0xff00) - destG) * colorAlpha) >> 8)) & 0xff00);
	    	} else {
	    		// Combined alpha follows the "over" rule, with >>8 standing in for /255. For
	    		// example, destination 128 and source 128 give (65025 - 127*127) >> 8 = 191.
	    		int alphaDest = ((255*255) - ((255-alpha)*(255-colorAlpha))) >> 8;
	    		if (alphaDest == 0) {
	    			destBuffer[x] = 0;
	    		} else {
	    			// The destination colour is weighted by its alpha times the share the source
	    			// leaves uncovered. The sums are divided by alphaDest, and because the shifts
	    			// round, the results are clamped to 255.
	    			int alphaInv = alpha*(255-colorAlpha);
	    			int redDest   = (((((destBuffer[x] >> 16) & 0xff)*alphaInv) >> 8) + ((color>>16)&0xff)*colorAlpha) / alphaDest;
	    			int greenDest = (((((destBuffer[x] >> 8) & 0xff)*alphaInv) >> 8) + ((color>>8)&0xff)*colorAlpha) / alphaDest;
	    			int blueDest  = (((alphaInv*(destBuffer[x] & 0xff)) >> 8) + (color&0xff)*colorAlpha) / alphaDest;
	    			if (redDest>255) redDest = 255;
	    			if (greenDest>255) greenDest = 255;
	    			if (blueDest>255) blueDest = 255;

	    			destBuffer[x] = blueDest | (greenDest<<8) | (redDest<<16) | (alphaDest<<24);
	    		}
	    	}

	    	x += majorInc;
	    	f -= difMinor;
	    	if( f < 0 )
	    	{
	    		minor += inc;
	    		x += minorInc;
	    		f += difMajor;
	    		if( minor < clpMinor || minor > clpMinor2 )
	    			return;
	    	}
	    }
  	}


    //---------------------------------------------------------------------------------------------------------------------------------------

    //frame mapping

    private final boolean checkFrameMappingEnabled( int moduleId)
    {
    	GLLib.assertCondition( false, "ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
    	// Always returns false after the assertion.
    	return false;
    }


    private boolean matchesFrameMapping( int frameId, int imageIds[], int imageId)
    {
        // True only when a mapped entry exists for the first current palette and imageId's
        // position in imageIds equals the stored index.
        return altCacheImages2 != null && altCacheImages2[currentPalettes[0]][frameId] != null && indexOf( imageIds, imageId) == bitmapTableIndices[currentPalettes[0]][frameId];
    }


    private boolean clipFrameElement( Graphics g, int imageId, int frameElementId, int x, int y)
    {
        return false;
    }


    private boolean drawFrameMapped( Graphics g, int imageId, int frameId, int x, int sizes[], int anchor)
    {
        return false;
    }


    private final int getFrameMappingConfigId( int id)
    {
        GLLib.assertCondition( false, "ASprite.GetFrameMappingConfigId: you should enable sprite_useFrameMapping for using this functionality.");

		if( chunkData==null)
			GLLib.assertCondition( false, "ASprite.GetFrameMappingConfigId: frame mapping is not enabled for this sprite.");
        // Always returns -1.
        return -1;
    }


    private int loadFrameTables( int offset, byte data[])
    {
        int idx = 0;

  		if( (flags & (1<<15)) != 0)
		{
  			// Counts are 16-bit little-endian, and each one stands for four entries.
  			int count = (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8);

  			if( (flags & (1<<10)) == 0)
			{
				frameFlags = new byte[4*count];
		        System.arraycopy( data, offset, frameFlags, 0, 4*count );
		        offset += (4*count);
		    }
			else
			{
				frameIndexShort = new short[4*count];
				offset = readShortArray( data, offset, frameIndexShort, 0, 4*count, false, false);
			}
 		}

		int total = (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8);

		if( total > 0)
		{
			frameFModuleCounts = new byte[total];
			frameFModuleStarts = new short[total];

		    if( (flags & (1<<15)) != 0)
		    	frameBoundaries = new short[total+1];

			short z = 0;

			for( int i = 0; i < total; i++)
			{
				frameFModuleCounts[i] = data[offset++];
				frameFModuleStarts[i] = (short)( (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8));

		    	if( (flags & (1<<15)) != 0 && (flags & (1<<15)) != 0)
		    	{
					// This builds prefix sums: counts 2 and 3 give 0, 2, 5, and the extra last
					// slot holds the total. Each count is read as a signed byte into a short.
					frameBoundaries[ i] = z;
					z += data[offset++];
				}
			}

		    if( (flags & (1<<15)) != 0)
				frameBoundaries[ frameBoundaries.length-1] = z;

		    if( (flags & (1<<12)) == 0)
			{
				// Four values per frame; bit 10 stores them as 16-bit little-endian instead of
				// bytes.
				int size = 4 * total;
				if( (flags & (1<<10)) == 0)
				{
					frameBoxesByte = new byte[size];
					while( idx < size)
					{
						frameBoxesByte[idx++] = data[offset++];
					}
				}
				else
				{
					frameBoxesShort = new short[size];
					while( idx < size)
					{
						frameBoxesShort[idx++] = (short)( (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8));
					}
				}
			}
		}

		return offset;
    }


    private int loadPalettes( int offset, byte data[], int unused1, int unused2)
    {
	    // load images and palettes
	    if( (flags & (1<<29)) != 0)
		{
	        if( (flags & (1<<30)) != 0)
	        {
	        	imageCount = data[offset];
	        	moduleBytes = new byte[imageCount][];
	         	offset++;
	        }
	        else
	        	imageCount = 1;

			paletteCounts = new int[imageCount];
        	paletteSizes = new int[imageCount];
        	frameByteRowsList = new byte[imageCount][];

	        for (int image = 0; image < imageCount; image++)
	        {
				if( (flags & (1<<30)) != 0)
				{
					// These are read only to move the offset past four bytes.
					short pal_midPitch = (short)((data[offset++]&0xff) | ((data[offset++]&0xff) << 8));
					short pal_endPitch = (short)((data[offset++]&0xff) | ((data[offset++]&0xff) << 8));
				}

				int img_data_size;

				if( (flags & (1<<7)) != 0)
				{
					img_data_size = data[offset++]&0xFF;
		            img_data_size |= (data[offset++]&0xFF) << 8;
		            img_data_size |= (data[offset++]&0xFF) << 16;
		            img_data_size |= (data[offset++]&0xFF) << 24;
				}
				else
				{
					img_data_size = data[offset++]&0xFF;
					img_data_size |= (data[offset++]&0xFF) << 8;

					if( img_data_size < 0)
						GLLib.assertCondition( false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
				}

				frameByteRowsList[image] = new byte[img_data_size];

				System.arraycopy( data, offset, frameByteRowsList[image], 0, img_data_size );
				offset += img_data_size;

				int pal_count = data[offset++] & 0xFF;
				paletteCounts[image] = pal_count;
				// paletteCount keeps the largest count across all images, and anything above 20
				// asserts.
				if( paletteCount < pal_count)
					paletteCount = pal_count;
				if( paletteCount > 20)
					GLLib.assertCondition( false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");

				int pal_len;
				if( (flags & (1<<30)) != 0)	// one palette set per image
				{
					pal_len = data[offset++]&0xFF;
		            // A length byte of 0 stands for 256 entries.
		            if (pal_len==0)
		            	pal_len = 256;
					// A row is 4*pal_len + 8 bytes, so 16 entries give 72.
					int initialMapPos = pal_len * 3 + 4, finalMapPos = pal_len + 4, rowLength = initialMapPos + finalMapPos;
					moduleBytes[image] = new byte[pal_count*rowLength];

					// first palette comes from the image data
					System.arraycopy( frameByteRowsList[image], 41, moduleBytes[image], 0, initialMapPos );
					System.arraycopy( frameByteRowsList[image], initialMapPos + 41 + 8, moduleBytes[image], initialMapPos, finalMapPos );

					// pal_count must be at least 1. A zero count gives System.arraycopy a negative
					// length, which throws.
					System.arraycopy( data, offset, moduleBytes[image], rowLength, rowLength * ( pal_count-1) );
					offset += ( pal_count-1) * rowLength;
				}
				else
				{
					pal_len = data[offset++]&0xFF;
		            if (pal_len==0)
		            	pal_len = 256;
					int initialMapPos = pal_len * 3 + 4, finalMapPos = pal_len + 4, rowLength = initialMapPos + finalMapPos;
					cacheBytes = new byte[pal_count*rowLength];

					// first palette comes from the image data
					System.arraycopy( frameByteRowsList[0], 41, cacheBytes, 0, initialMapPos );
					System.arraycopy( frameByteRowsList[0], initialMapPos + 41 + 8, cacheBytes, initialMapPos, finalMapPos );

					System.arraycopy( data, offset, cacheBytes, rowLength, rowLength * ( pal_count-1) );
					offset += ( pal_count-1) * rowLength;

			        int i=initialMapPos, x, y, pix;
					// After a full row, i sits just past that row's pal_len alpha bytes. Adding
					// initialMapPos + 4 moves it one rowLength on, to the next row's alpha bytes.
					for( y = 0; y < pal_count; y++)
					{
		            	for( x = 0; x < pal_len; x++)
						{
		            		pix = cacheBytes[i]&0xff;
		            		// palette has transparent entries
		            		if( pix != 0xff)
		            		{
		            			paletteHasAlpha = true;
		            			// palette has semi-transparent entries
		            			if( pix != 0)
		            			{
		            				paletteHasPartialAlpha = true;
		            				break;
		            			}
		            		}
		            		i++;
						}
		            	// advance to next palette data
						i += initialMapPos + 4;
					}
		        }
				paletteSizes[image] = pal_len;
			}
		}
		return offset;
	}


    //---------------------------------------------------------------------------------------------------------------------------------------

	public static final int getFrameWord( short arr[] ,int idx)
	{
		// Returns element 3 of record idx, where records are getFrameDataIndex() shorts long.
		return arr[(Sprite.getFrameDataIndex()*idx)+3];
	}


    /** clipping detection */
	private static boolean detectClip(Graphics g, int x, int y, int w, int h) {
		// Width and height are scaled as percentages, e.g. width 40 at scale 150 becomes 60.
		boolean flag = true;
		int clipX = GLLib.getClipX(g, true);
		int clipY = GLLib.getClipY(g, true);
		int clipX2 = GLLib.getClipWidth(g, true);
		int clipY2 = GLLib.getClipHeight(g, true);
		if (GLLib.isOptionEnabled(18)) {
			int scaleX = GLLib.getScaleX();
			int scaleY = GLLib.getScaleY();
			w = w * scaleX / 100;
			h = scaleY * h / 100;
			if (GLLib.isPositionScaled()) {
				x = x * scaleX / 100;
				y = scaleY * y / 100;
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


    /** reads the animation frame table and returns the offset after it */
	private int readAnimFrameTable(int pos, byte[] data) {
		// The entry count is little-endian, low byte first. A count of 0 allocates nothing and
		// returns pos + 2.
		int next = pos + 1;
		int low = data[pos] & 0xFF;
		int cursor = next + 1;
		int count = low + ((data[next] & 0xFF) << 8);
		pos = cursor;
		if (count > 0) {
			// Bit 0x200000 widens the frame values to 2 bytes. Bit 0x40000 widens each X and Y
			// offset to 2 bytes. One entry is therefore 5 bytes with both bits clear and 8 bytes
			// with both set.
			if ((flags & 0x200000) != 0) {
				aframeFramesShort = new short[count];
			} else {
				aframeFramesByte = new byte[count];
			}
			aframeTimes = new byte[count];
			if ((flags & 0x40000) != 0) {
				aframeXShort = new short[count];
				aframeYShort = new short[count];
			} else {
				aframeXByte = new byte[count];
				aframeYByte = new byte[count];
			}
			aframeFlagBytes = new byte[count];
			for (int n = 0; n < count; n++) {
				if ((flags & 0x200000) != 0) {
					next = pos + 1;
					low = data[pos] & 0xFF;
					cursor = next + 1;
					aframeFramesShort[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
				} else {
					next = pos + 1;
					aframeFramesByte[n] = data[pos];
					cursor = next;
				}
				next = cursor + 1;
				aframeTimes[n] = data[cursor];
				if ((flags & 0x40000) != 0) {
					cursor = next + 1;
					low = data[next] & 0xFF;
					next = cursor + 1;
					aframeXShort[n] = ((short) (low + ((data[cursor] & 0xFF) << 8)));
					cursor = next + 1;
					low = data[next] & 0xFF;
					next = cursor + 1;
					aframeYShort[n] = ((short) (low + ((data[cursor] & 0xFF) << 8)));
				} else {
					cursor = next + 1;
					aframeXByte[n] = data[next];
					next = cursor + 1;
					aframeYByte[n] = data[cursor];
				}
				cursor = next + 1;
				aframeFlagBytes[n] = data[next];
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
		Sprite.delimiter = separator;
	}


	public static void setSecondaryOption(boolean enabled) {
		secondaryOptionOff = !enabled;
	}


	private final boolean hasFrameDataEntry(int data) {
		GLLib.assertCondition(false,
				"ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
		return false;
	}


	public static int[] getFrameBox() {
		return frameBox;
	}


    /** reads each animation's frame count and first animation frame and returns the offset after them */
	private int readAnimTable(int pos, byte[] data) {
		int count = 0;
		// The entry count is little-endian. Each entry is a 1-byte count, or a 2-byte count when bit
		// 0x80000 is set, followed by a 2-byte start offset. For example, 3 narrow entries take 9
		// bytes after the count.
		int next = pos + 1;
		int low = data[pos] & 0xFF;
		int cursor = next + 1;
		count = low + ((data[next] & 0xFF) << 8);
		if (count > 0) {
			if ((flags & 0x80000) != 0) {
				animFrameCountsShort = new short[count];
			} else {
				animFrameCountsByte = new byte[count];
			}
			animFrameStarts = new short[count];
			pos = cursor;
			for (int n = 0; n < count; n++) {
				if ((flags & 0x80000) != 0) {
					next = pos + 1;
					low = data[pos] & 0xFF;
					pos = next + 1;
					animFrameCountsShort[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
				} else {
					animFrameCountsByte[n] = data[pos];
					pos++;
				}
				next = pos + 1;
				low = data[pos] & 0xFF;
				pos = next + 1;
				animFrameStarts[n] = ((short) (low + ((data[next] & 0xFF) << 8)));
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
		GLLib.assertCondition(false,
				"ASprite.GetFrameMappingConfigSprite: you should enable sprite_useFrameMapping for using this functionality.");
		if (frameMappingSprites == null || frame >= frameMappingSprites.length) {
			GLLib.assertCondition(false,
					"ASprite.GetFrameMappingConfigSprite: frame mapping data is not set or it has not the correct size.");
		}
		return null;
	}


	public static void setGlobalOption(boolean enabled) {
		Sprite.globalOption = enabled;
	}


	private final int getFrameMappingPaletteId(int frame) {
		GLLib.assertCondition(false,
				"ASprite.GetFrameMappingConfigPaletteId: you should enable sprite_useFrameMapping for using this functionality.");
		if (frameMappingPaletteIds == null || frame >= frameMappingPaletteIds.length) {
			GLLib.assertCondition(false,
					"ASprite.GetFrameMappingConfigPaletteId: frame mapping data is not set or it has not the correct size.");
		}
		return 0;
	}


    /** reads the module maps (module remapping with optional offsets) and returns the offset after them */
	private int readModuleMaps(int pos, byte[] data) {
		short mapCount = GLLib.readShort(data, pos);
		int offset = pos + 2;
		moduleMaps = new short[mapCount][];
		if ((featureFlags & 0x40000) != 0) {
			if ((featureFlags & 0x80000) != 0) {
				moduleMapOffsetsShort = new short[mapCount][];
			} else {
				moduleMapOffsetsByte = new byte[mapCount][];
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
			if ((featureFlags & 0x40000) != 0) {
				if ((featureFlags & 0x80000) != 0) {
					moduleMapOffsetsShort[map] = new short[moduleCount << 1];
				} else {
					moduleMapOffsetsByte[map] = new byte[moduleCount << 1];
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
				if ((featureFlags & 0x40000) != 0) {
					if ((featureFlags & 0x80000) != 0) {
						short offsetX = GLLib.readShort(data, offset);
						offset += 2;
						short offsetY = GLLib.readShort(data, offset);
						offset += 2;
						moduleMapOffsetsShort[map][source << 1] = offsetX;
						moduleMapOffsetsShort[map][(source << 1) + 1] = offsetY;
					} else {
						moduleMapOffsetsByte[map][source << 1] = data[offset++];
						moduleMapOffsetsByte[map][(source << 1) + 1] = data[offset++];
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
		int width = getFrameBoxWidth(frame);
		int height = getFrameBoxHeight(frame);
		// The getters are read crossed on purpose; without the rotate bit the swap below restores
		// offX to the X offset and offY to the Y offset.
		int offY = getFrameBoxX(frame);
		int offX = getFrameBoxY(frame);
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
		if (GLLib.hasClip(g) && !detectClip(g, drawX, drawY, width, height)) {
			drawn = true;
		} else {
			if (GLLib.isOptionEnabled(18)) {
				int angle = GLLib.getRotation();
				GLLib.setPivotX(-offX);
				GLLib.setPivotY(-drawOffY);
				// The rotate bit is folded into the angle, so the scaled path draws with only the
				// flip bits.
				if ((transform & 4) != 0) {
					transform &= ~4;
					angle += 90 * GLLib.angleFullCircle / 360;
				}
				GLLib.getRotatedBounds(GLLib.sin(GLLib.angleQuarter - angle), GLLib.sin(angle), width, height, frameBox);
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
			Image image = getCachedFrame(frame, currentPalettes[0]);
			if (image != null) {
				if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0
						&& renderFrameData(g, frame, null, image, drawX, drawY, width, height, transform)) {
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
							|| !renderFrameData(g, frame, rgb, null, drawX, drawY, width, height, transform)) {
						GLLib.drawRGB(g, rgb, 0, width, drawX, drawY, width, height, !mirrored, true, transform, -1,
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
		GLLib.assertCondition(false,
				"ASprite.GetFrameMappingConfigFrameOff: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.frameMappingFrameOffsets == null || frameIdx >= this.frameMappingFrameOffsets.length) {
			GLLib.assertCondition(false,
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
		bitFlags[index] &= 0x80;
		bitFlags[index] += value & 0x7f;
	}



	public static void initPool(int pool, int size) {
		// Every id starts at -1. pool must be below the count given to allocateCaches.
		cacheOffsets[pool] = size;
		cacheKeys[pool] = new int[size];
		cacheLayers[pool] = new Sprite[size];
		for (int n = 0; n < cacheKeys[pool].length; n++) {
			cacheKeys[pool][n] = -1;
		}
	}


	private int getNextPaletteSlot() {
		int count = -1;
		if (cacheImages != null) {
			count = cacheImages.length;
		}
		// Returns -1 when no module image cache exists.
		return count >= 0 ? findPaletteSlot(count) : count;
	}


	public Image getCachedFrame(int frame, int palette) {
		Image image;
		if (cachedFrameImages != null && cachedFrameImages[palette] != null) {
			// The current module map is shifted by one, so map -1 uses slot 0. The assert is
			// debug-only, so an unloaded map still fails on the index below.
			int mapIndex = getCurrentModuleMap() + 1;
			if (mapIndex >= cachedFrameImages[palette].length) {
				GLLib.assertCondition(false,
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
			GLLib.assertCondition(false,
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
			GLLib.assertCondition(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: frame ").append(frame)
					.append(" should not be negative.").toString());
		}
		if (palette < 0) {
			GLLib.assertCondition(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: palette index ").append(palette)
					.append(" should not be negative.").toString());
		}
		GLLib.assertCondition(false, "GetPalIndexCachedFrameRGB: you must enable sprite_usePaletteIndexCache to use this.");
		byte[] indices = palIndexCache[frame];
		int length = indices.length;
		// The buffer is shared and static, so each call overwrites the result of the previous
		// call. Only the first indices.length entries are valid.
		if (frameImageTemp == null) {
			frameImageTemp = new int[256];
		}
		if (getFrameBoxWidth(frame) * getFrameBoxHeight(frame) > 256) {
			GLLib.assertCondition(false,
					new StringBuffer().append("GetPalIndexCachedFrameRGB: Frame WxH > _frame_image_temp.length (")
					.append(getFrameBoxWidth(frame)).append(" x ").append(getFrameBoxHeight(frame)).append(" = ")
					.append(getFrameBoxWidth(frame) * getFrameBoxHeight(frame)).append(" > ")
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
		if (getModuleFlags(module) != 0 && frameColors != null) {
			if (hasSpriteFlag(4194304) && isFlagged(module)) {
				int image = getLowByte(module);
				int index = getHighByte(module);
				color = getPaletteEntry(image, getCurrentPalette(image), index);
			} else {
				color = frameColors[module];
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
		if (cacheImages == null) {
			cacheImages = new Image[paletteCount][];
			for (int n = 0; n < paletteCount; n++) {
				cacheImages[n] = new Image[moduleCount];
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
		if (cellIndexes == null && cellIds == null) {
			GLLib.debugLog("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
		} else if (cellIndexes != null) {
			int bucket = c % cellCount;
			if (cellIndexes[bucket][0] == c) {
				mapped = cellIndexes[bucket][1];
			} else {
				int length = cellIndexes[bucket].length;
				for (; pos < length && cellIndexes[bucket][pos] != c; pos += 2) {}
				mapped = pos >= length ? 1 : cellIndexes[bucket][pos + 1];
			}
		} else {
			int bucket = c % cellDefault;
			if (cellIds[bucket][0] == c) {
				mapped = cellIds[bucket][1];
			} else {
				int length = cellIds[bucket].length;
				int entry;
				for (entry = 2; entry < length && cellIds[bucket][entry] != c; entry += 2) {}
				if (entry >= length) {
					mapped = 1;
				} else {
					short[] row = cellIds[bucket];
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
			setCurrentPalette(image, palette);
		}
	}


	public void allocateImagePaletteData(int count) {
		if (paletteData == null) {
			// 20 rows per image, the same limit as the one allocateExtraPalette asserts against.
			// Allocated only once.
			int[] dimensions = {count, 20};
			paletteData = (int[][][]) Array.newInstance(int[].class, dimensions);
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
			GLLib.assertCondition(false,
					new StringBuffer().append("AllocateExtraPalette: invalid palette(").append(palette).append(") passed")
					.toString());
		}
		if (palette >= 20) {
			GLLib.assertCondition(false,
					"AllocateExtraPalette: Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
		}
		if ((flags & 0x40000000) != 0) {
			GLLib.assertCondition(false, "AllocateExtraPalette do not supported multiple images sprites");
		}
		// The new palette is built from image 0's default. paletteCount grows to palette + 1 only
		// when no slot is found and the palette lies past the current count.
		createPalette(0, palette, paletteSizes[0]);
		if (findPaletteSlot(palette) < 0 && palette >= paletteCount) {
			paletteCount = palette + 1;
		}
		return palette;
	}


	public final int getAnimFrameTime(int anim, int aframe) {
		return aframeTimes[animFrameStarts[anim] + aframe] & 0xff;
	}


    /** an animation frame's flags with the given flip and rotate bits applied */
	public final int getAnimFrameFlags(int anim, int aframe, int transform) {
		// Only the low 4 bits are used. The 3-bit transform is remapped in the order flip X, flip
		// Y, rotate, and bit 3 passes through. For example, flags 1 under a flip X become 0.
		int aframeFlags = aframeFlagBytes[animFrameStarts[anim] + aframe] & 0xf;
		if ((transform & 1) != 0) {
			aframeFlags = aframeFlags & ~7 | mirrorXTransformTable[aframeFlags & 7];
		}
		if ((transform & 2) != 0) {
			aframeFlags = aframeFlags & ~7 | mirrorYTransformTable[aframeFlags & 7];
		}
		return (transform & 4) != 0 ? aframeFlags & ~7 | rotateTransformTable[aframeFlags & 7] : aframeFlags;
	}


    /** builds the module images for a palette, or copies them from another palette when copyFrom >= 0 */
	public void buildModuleImages(int palette, int first, int last, int copyFrom) {
		ensureCache(palette);
		if (useCustomPalette && customPalette != null) {
			ensureCache(palette);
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
						cacheImages[palette][first] = cacheImages[copyFrom][first];
					}
				} else {
					for (; first <= last; first++) {
						int image = getModuleImageIndex(first);
						if (palette < getPaletteCount(image)) {
							// The image's palette is switched so that getModuleRgb decodes with
							// the palette being built.
							int previous = currentPalettes[image];
							currentPalettes[image] = palette;
							if (getModuleFlags(first) == 0) {
								int width = getModuleWidth(first);
								int height = getModuleHeight(first);
								int area = width * height;
								if (width > 0 && height > 0) {
									int[] rgb = decodeTile(first);
									if (rgb != null) {
										if (useCustomPalette && customPalette != null) {
											setCacheImage(rgb, width, height, palette, first);
										} else {
											// Effects may resize the pixels, so the effect
											// output's dimensions are cached instead of the
											// module's.
											if (GLLib.effectsEnabled && (GLLib.effectFlags & 0xcd7e0) != 0) {
												rgb = GLLib.applyEffects(null, rgb, 0, 0, width, height, 0, paletteHasAlpha,
														paletteHasPartialAlpha, false);
												width = GLLib.effectWidth;
												height = GLLib.effectHeight;
											}
											setCacheImage(rgb, width, height, palette, first);
										}
									}
								}
							}
							currentPalettes[image] = previous;
						}
					}
				}
			}
		}
	}


    public void modifyPaletteAlpha(int image, int palette, int alpha, boolean colorKey, boolean masked) {
        if (palette < 0) {
            GLLib.assertCondition(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (palette >= this.paletteCount) {
            GLLib.assertCondition(false, new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(palette).toString());
        }
        final int[] array = (int[])this.getPaletteData(image, palette);
        if (this.palettes == null) {
            GLLib.assertCondition(false, "ModifyPaletteAlpha: This palette data is null!");
        }
        int length = array.length;
        if (masked) {
            // scale the existing alpha of every color
            --length;
            while (length >= 0) {
                final int oldAlpha = array[length] >> 24 & 0xFF;
                array[length] = (((oldAlpha * alpha >> 8 & 0xFF) << 24) | (array[length] & 0xFFFFFF));
                --length;
            }
        }
        else if (colorKey) {
            // replace the alpha, leaving the magenta key color and fully transparent colors alone
            final int newAlpha = (alpha & 0xFF) << 24;
            --length;
            while (length >= 0) {
                if ((array[length] & 0xFFFFFF) != 0xFF00FF && array[length] >> 24 != 0) {
                    array[length] = ((array[length] & 0xFFFFFF) | newAlpha);
                }
                --length;
            }
        }
        else {
            final int newAlpha = (alpha & 0xFF) << 24;
            --length;
            while (length >= 0) {
                array[length] = ((array[length] & 0xFFFFFF) | newAlpha);
                --length;
            }
        }
    }


    public void applyPaletteFilter(final int image, final int palette, final ColorTransform transform) {
        final int[] array = (int[])this.getPaletteData(image, palette);
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFFFFFF) != 0xFF00FF && array[i] >> 24 != 0) {
                array[i] = GLLib.applyColorTransform(array[i], transform);
            }
        }
    }


    public void setPalette(final int image, final int palette, final int[] colors) {
        if (this.palettes == null) {
            GLLib.assertCondition(false, "SetPalette: Palette Array has not been initialized!");
        }
        if (palette < 0) {
            GLLib.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
        }
        if (palette >= this.palettes[image].length) {
            GLLib.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
        }
        this.palettes[image][palette] = colors;
    }


    public void setDefaultPalette(final int palette, final int[] colors) {
        this.setPalette(0, palette, colors);
    }


    public void drawTransformed(final Graphics graphics, final int anim, final int aframe, final int x, final int y, final int flags) {
        final int index = this.animFrameStarts[anim] + aframe;
        int frame;
        if ((this.flags & 0x200000) != 0x0) {
            frame = this.aframeFramesShort[index];
        }
        else {
            frame = (this.aframeFramesByte[index] & 0xFF);
        }
        int offsetX = this.getAFrameX(index);
        int offsetY = this.getAFrameY(index);
        int transform = (this.aframeFlagBytes[index] & 0xF);
        if ((flags & 0x1) != 0x0) {
            transform = mirrorXTransformTable[transform & 7] | transform & ~7;
            offsetX = -offsetX;
        }
        if ((flags & 0x2) != 0x0) {
            transform = mirrorYTransformTable[transform & 7] | transform & ~7;
            offsetY = -offsetY;
        }
        if ((flags & 0x4) != 0x0) {
            transform = rotateTransformTable[transform & 7] | transform & ~7;
            if (!GLLib.isOptionEnabled(18) || GLLib.getFrameCounter() % GLLib.counterModulus == 0) {
                final int swap = offsetX;
                offsetX = -offsetY;
                offsetY = swap;
            }
        }
        if (GLLib.isOptionEnabled(18) && !GLLib.isUnscaled()) {
            final int scaleX = GLLib.getScaleX();
            final int scaleY = GLLib.getScaleY();
            offsetX = offsetX * scaleX / 100;
            offsetY = offsetY * scaleY / 100;
        }
        this.drawLayer(graphics, frame, x + offsetX, y + offsetY, transform);
    }


    public void drawFrameColored(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int scaleX, final int scaleY, final boolean option) {
        GLLib.enableEffect(18, false);
        GLLib.setScaleX(scaleX);
        GLLib.setScaleY(scaleY);
        this.drawLayer(graphics, frame, x, y, transform);
        GLLib.disableEffect(18, false);
    }


    public void drawFrameWithObject(final Graphics graphics, final int frame, final Image spriteFrame, final int x, final int y, final int flags, final int anchorX, final int anchorY, final int option) {
    }


    public void drawFrameWithArray(final Graphics graphics, final int frame, final int[] array, final int x, final int y, final int flags, final int anchorX, final int anchorY, final int option) {
    }


    public void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.drawStringWithFlag(graphics, text, x, y, anchor, true);
    }


    public void drawStringWithFlag(final Graphics graphics, final String text, final int x, final int y, final int anchor, final boolean keepPalette) {
        this.drawText(graphics, text, null, x, y, anchor, -1, keepPalette, true);
    }


    public void drawText(final Graphics graphics, final String text, final char[] chars, final int x, final int y, final int anchor, final int outlineColor, final boolean keepPalette, final boolean measure) {
        this.drawTextLayout(graphics, text, chars, x, y, anchor, outlineColor, keepPalette, measure, false);
    }


    public void drawTextLayout(final Graphics graphics, String text, final char[] chars, int x, int y, final int anchor, final int outlineColor, final boolean keepPalette, final boolean measure, final boolean noLayout) {
        boolean fromString = text != null;
        if (text != null || chars != null) {
            if (!noLayout) {
                if (this.fontScale >= 0) {
                    y += this.baseSpacing * this.fontScale >> 8;
                }
                else {
                    y += this.baseSpacing;
                }
                if (measure) {
                    this.measureText(text, chars);
                }
                if ((anchor & 0x2B) != 0x0) {
                    if (!measure) {
                        this.measureText(text, chars);
                    }
                    if ((anchor & 0x8) != 0x0) {
                        x -= Sprite.textWidth;
                    }
                    else if ((anchor & 0x1) != 0x0) {
                        x -= Sprite.textWidth >> 1;
                    }
                    if ((anchor & 0x20) != 0x0) {
                        y -= Sprite.textHeight;
                    }
                    else if ((anchor & 0x2) != 0x0) {
                        y -= Sprite.textHeight >> 1;
                    }
                }
            }
            if (keepPalette) {
                Sprite.savedPalette = this.currentPalettes[0];
            }
            int index;
            if (Sprite.textStart >= 0) {
                index = Sprite.textStart;
            }
            else {
                index = 0;
            }
            int end;
            if (fromString) {
                if (Sprite.textEnd >= 0) {
                    end = Sprite.textEnd;
                }
                else {
                    end = text.length();
                }
            }
            else if (Sprite.textEnd >= 0) {
                end = Sprite.textEnd;
            }
            else {
                end = chars.length;
            }
            if (Sprite.textLimit >= 0 && end > Sprite.textLimit) {
                end = Sprite.textLimit;
            }
            if (end > index) {
                int count;
                char[] buffer;
                String source;
                if (Sprite.reorderEnabled) {
                    // copy the text between two palette markers so it can be reordered in place
                    count = end - index + 4;
                    if (Sprite.textChars == null) {
                        Sprite.textChars = new char[Math.max(1024, count)];
                    }
                    if (Sprite.textChars.length < count) {
                        Sprite.textChars = new char[count];
                    }
                    if (chars == null) {
                        text.getChars(index, end, Sprite.textChars, 2);
                        fromString = false;
                        text = null;
                        buffer = Sprite.textChars;
                    }
                    else {
                        GLLib.copyChars(chars, index, Sprite.textChars, 2, end - index);
                        buffer = Sprite.textChars;
                    }
                    Sprite.textChars[0] = '\u0001';
                    Sprite.textChars[1] = (char)this.currentPalettes[0];
                    Sprite.textChars[count - 2] = '\u0001';
                    Sprite.textChars[count - 1] = (char)this.currentPalettes[0];
                    index = 0;
                    GLLib.reorderChars(buffer, count);
                    source = text;
                }
                else {
                    count = end;
                    buffer = chars;
                    source = text;
                }
                if (outlineColor != -1) {
                    this.paintOutline(graphics, source, buffer, x, y, index, count, outlineColor);
                }
                final int startX = x;
                for (; index < count; ++index) {
                    char c;
                    if (fromString) {
                        c = source.charAt(index);
                    }
                    else {
                        c = buffer[index];
                    }
                    int glyph;
                    if (c == '\\') {
                        // escape: \_ toggles underline, \^ toggles bold, \\ draws a backslash, others pick a palette
                        ++index;
                        char next;
                        if (fromString) {
                            next = source.charAt(index);
                        }
                        else {
                            next = buffer[index];
                        }
                        if (next == '_') {
                            this.underline = !this.underline;
                        }
                        else if (next == '^') {
                            this.bold = !this.bold;
                        }
                        else if (next != '\\') {
                            int palette = next & 0xFF;
                            if (!Sprite.paletteLocked) {
                                palette -= 48;
                                this.setPaletteForAllImages(palette);
                            }
                        }
                        if (next != '\\') {
                            continue;
                        }
                        glyph = this.mapChar(next);
                    }
                    else {
                        if (c == Sprite.ignoredChar) {
                            continue;
                        }
                        if (c > ' ') {
                            if (Sprite.skipCharEnabled && c == Sprite.skipChar) {
                                continue;
                            }
                            glyph = this.mapChar(c);
                        }
                        else {
                            if (c == ' ') {
                                if (this.underline) {
                                    final int line = this.mapChar(95);
                                    this.drawLayer(graphics, line, x + (this.getScaledMaxWidth() - this.getFrameFModuleX(line, 0) >> 1), y, 0);
                                }
                                x = this.getScaledMaxWidth() + x;
                                continue;
                            }
                            if (c == '\n') {
                                y += this.getScaledWidth() + this.getScaledOriginY();
                                x = startX;
                                continue;
                            }
                            if (c == '\u0001') {
                                // palette switch; 0xFF restores the saved palette
                                ++index;
                                char palette;
                                if (fromString) {
                                    palette = source.charAt(index);
                                }
                                else {
                                    palette = buffer[index];
                                }
                                if (palette < this.paletteCount && !Sprite.paletteLocked) {
                                    this.setPaletteForAllImages(palette);
                                }
                                if (palette == '\u00ff' && !Sprite.paletteLocked) {
                                    this.currentPalettes[0] = Sprite.savedPalette;
                                }
                                continue;
                            }
                            if (c != '\u0002') {
                                continue;
                            }
                            // raw glyph index follows
                            ++index;
                            glyph = fromString ? source.charAt(index) : buffer[index];
                        }
                    }
                    this.drawLayer(graphics, glyph, x, y, 0);
                    if (this.underline) {
                        final int line = this.mapChar(95);
                        this.drawLayer(graphics, line, x + (this.getFrameFModuleX(glyph, 0) - this.getFrameFModuleX(line, 0) >> 1), y, 0);
                    }
                    if (this.bold) {
                        ++x;
                        this.drawLayer(graphics, glyph, x, y, 0);
                    }
                    x = this.getFrameFModuleX(glyph, 0) + this.getScaledDepth() + x;
                }
                if (keepPalette) {
                    this.currentPalettes[0] = Sprite.savedPalette;
                }
            }
        }
    }


    public void drawWrappedText(final Graphics graphics, final String text, final short[] lines, final int x, int y, final int firstLine, int lineCount, final int anchor, final int maxChars) {
        final short totalLines = lines[0];
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int height = getFrameOriginX(lines, 0);
        for (int i = 1; i < lineCount; ++i) {
            height += getFrameOriginX(lines, i) + this.getScaledWidth();
        }
        if ((anchor & 0x20) != 0x0) {
            y -= height;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= height >> 1;
        }
        Sprite.savedPalette = this.currentPalettes[0];
        final boolean savedBold = this.bold;
        final boolean savedUnderline = this.underline;
        if (maxChars >= 0) {
            Sprite.textLimit = (firstLine > 0) ? (lookupShort(lines, firstLine - 1) + getFrameShort(lines, firstLine - 1)) : 0;
            Sprite.textLimit += maxChars;
        }
        final int clipY = GLLib.getClipY(graphics, true);
        final int clipBottom = GLLib.getClipHeight(graphics, true) + clipY;
        final int minY = clipY - height;
        final int maxY = clipBottom + height;
        for (int line = firstLine; line < firstLine + lineCount; ++line) {
            Sprite.textStart = lookupShort(lines, line);
            Sprite.textEnd = Sprite.textStart + getFrameShort(lines, line);
            if (Sprite.textStart < text.length() && text.charAt(Sprite.textStart) == '\n') {
                ++Sprite.textStart;
            }
            if (line == firstLine) {
                y += getFrameOriginX(lines, line) - this.scaledHeight;
            }
            else {
                y += this.getScaledWidth() + getFrameOriginX(lines, line);
            }
            // only lines inside the clip area are drawn
            if (y < minY) {
                continue;
            }
            if (y > maxY) {
                break;
            }
            int lineX;
            if ((anchor & 0x2B) != 0x0) {
                if (this.fontScale >= 0) {
                    if ((anchor & 0x8) != 0x0) {
                        lineX = x - (getFrameWord(lines, line) * this.fontScale >> 8);
                    }
                    else if ((anchor & 0x1) != 0x0) {
                        lineX = x - (getFrameWord(lines, line) * this.fontScale >> 9);
                    }
                    else {
                        lineX = x;
                    }
                }
                else if ((anchor & 0x8) != 0x0) {
                    lineX = x - getFrameWord(lines, line);
                }
                else if ((anchor & 0x1) != 0x0) {
                    lineX = x - (getFrameWord(lines, line) >> 1);
                }
                else {
                    lineX = x;
                }
            }
            else {
                lineX = x;
            }
            final int style = getFrameOriginY(lines, line);
            this.bold = ((style & 0x1000) != 0x0);
            this.underline = ((style & 0x2000) != 0x0);
            this.setPaletteForAllImages(style & 0xFFF);
            this.drawStringWithFlag(graphics, text, lineX, y, 0, false);
        }
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        Sprite.textLimit = -1;
        this.currentPalettes[0] = Sprite.savedPalette;
        this.bold = savedBold;
        this.underline = savedUnderline;
    }


    public void copyFrom(final Sprite sprite) {
        if (sprite.cellIndexes != null) {
            this.cellIndexes = sprite.cellIndexes;
            this.cellCount = sprite.cellCount;
        }
        else {
            this.cellIds = sprite.cellIds;
            this.cellDefault = sprite.cellDefault;
        }
    }


    public void measureText(final String text, final char[] chars) {
        if (text != null || chars != null) {
            Sprite.textWidth = 0;
            Sprite.textHeight = this.getScaledOriginY();
            int width = 0;
            int spacing = 0;
            final boolean fromString = text != null;
            int index;
            if (Sprite.textStart >= 0) {
                index = Sprite.textStart;
            }
            else {
                index = 0;
            }
            int end;
            if (fromString) {
                if (Sprite.textEnd >= 0) {
                    end = Sprite.textEnd;
                }
                else {
                    end = text.length();
                }
            }
            else if (Sprite.textEnd >= 0) {
                end = Sprite.textEnd;
            }
            else {
                end = chars.length;
            }
            boolean bold = this.bold;
            for (; index < end; ++index) {
                char c;
                if (fromString) {
                    c = text.charAt(index);
                }
                else {
                    c = chars[index];
                }
                int glyph;
                if (c == '\\') {
                    ++index;
                    char next;
                    if (fromString) {
                        next = text.charAt(index);
                    }
                    else {
                        next = chars[index];
                    }
                    if (next == '^') {
                        if (!bold) {
                            bold = true;
                        }
                        else {
                            bold = false;
                        }
                    }
                    if (next != '\\') {
                        continue;
                    }
                    glyph = this.mapChar(c);
                }
                else if (c > ' ' && c != Sprite.ignoredChar) {
                    if (Sprite.skipCharEnabled && c == Sprite.skipChar) {
                        continue;
                    }
                    glyph = this.mapChar(c);
                }
                else {
                    if (c == Sprite.ignoredChar) {
                        continue;
                    }
                    if (c == ' ') {
                        width = this.getScaledMaxWidth() + width;
                        continue;
                    }
                    if (c == '\n') {
                        if (width > Sprite.textWidth) {
                            Sprite.textWidth = width;
                        }
                        Sprite.textHeight += this.getScaledWidth() + this.getScaledOriginY();
                        width = 0;
                        continue;
                    }
                    if (c == '\u0001') {
                        ++index;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++index;
                    glyph = fromString ? text.charAt(index) : chars[index];
                }
                final int advanced = width + (this.getFrameFModuleX(glyph, 0) + this.getScaledDepth());
                spacing = Math.abs(this.letterSpacing) + spacing;
                width = bold ? advanced + 1 : advanced;
            }
            if (width > Sprite.textWidth) {
                Sprite.textWidth = width;
            }
            if (Sprite.textWidth > 0) {
                Sprite.textWidth -= this.getScaledDepth();
            }
        }
    }


    public void release(final boolean freeBuffers) {
        this.pixelData = null;
        this.moduleConfigData = null;
        if (!this.hasSpriteFlag(4194304)) {
            this.palettes = null;
        }
        this.moduleCache = null;
        this.frameCache = null;
        if (freeBuffers) {
            if (this.moduleBuffers != null) {
                for (int i = 0; i < this.moduleBuffers.length; i++) {
                    this.moduleBuffers[i] = null;
                }
                this.moduleBuffers = null;
            }
        }
        else {
            this.releaseUnmarkedModuleData(true);
        }
    }


    public void loadSprite(final byte[] data, final int offset) {
        this.load(data, offset, 16777215, 1, null);
    }


    public void load(final byte[] data, final int offset, final int paletteMask, final int paletteMode, final Image frame) {
        try {
            if (data == null) {
                GLLib.assertCondition(false, "Cant load sprite, file[] is null");
                return;
            }
            int pos = offset;
            // little-endian 16-bit version followed by 32-bit sprite flags
            final short version = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            if (version != 1503) {
                GLLib.assertCondition(false, new StringBuffer().append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(version)).append(")").toString());
            }
            this.flags = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
            pos += 4;
            validateSpriteFlags(this.flags);
            pos = this.readAnimTable(this.readAnimFrameTable(this.loadFrameTables(this.readFrameModules(this.parseModules(pos, data), data), data), data), data);
            if (this.moduleCount <= 0) {
                return;
            }
            if ((this.flags & 0x1000000) != 0x0) {
                pos = this.loadHeader(pos, data, paletteMask, paletteMode);
            }
            if (this.currentPalettes == null) {
                this.currentPalettes = new int[this.paletteCounts.length];
            }
            this.loadedPaletteCount = this.paletteCount;
            this.currentModuleMap = -1;
            if ((this.flags & 0x20000) != 0x0) {
                this.readModuleMaps(pos, data);
            }
            else {
                this.moduleMaps = new short[16][];
            }
            if ((this.flags & 0x1000) != 0x0) {
                // precompute frame rectangles as x, y, width, height
                final int frameCount = this.getFrameCount();
                if (frameCount > 0) {
                    if ((this.flags & 0x400) == 0x0 && (this.renderFlags & 0x4) == 0x0) {
                        this.frameBoxesByte = new byte[frameCount << 2];
                        int frameIndex = 0;
                        int rectIndex = 0;
                        while (frameIndex < frameCount) {
                            this.computeTransformedBounds(Sprite.tempRect, frameIndex, 0, 0, 0, false, true);
                            this.frameBoxesByte[rectIndex++] = (byte)Sprite.tempRect[0];
                            this.frameBoxesByte[rectIndex++] = (byte)Sprite.tempRect[1];
                            this.frameBoxesByte[rectIndex++] = (byte)(Sprite.tempRect[2] - Sprite.tempRect[0]);
                            this.frameBoxesByte[rectIndex++] = (byte)(Sprite.tempRect[3] - Sprite.tempRect[1]);
                            ++frameIndex;
                        }
                    }
                    else {
                        this.frameBoxesShort = new short[frameCount << 2];
                        int frameIndex = 0;
                        int rectIndex = 0;
                        while (frameIndex < frameCount) {
                            this.computeTransformedBounds(Sprite.tempRect, frameIndex, 0, 0, 0, false, true);
                            this.frameBoxesShort[rectIndex++] = (short)Sprite.tempRect[0];
                            this.frameBoxesShort[rectIndex++] = (short)Sprite.tempRect[1];
                            this.frameBoxesShort[rectIndex++] = (short)(Sprite.tempRect[2] - Sprite.tempRect[0]);
                            this.frameBoxesShort[rectIndex++] = (short)(Sprite.tempRect[3] - Sprite.tempRect[1]);
                            ++frameIndex;
                        }
                    }
                }
            }
            else if ((this.renderFlags & 0x4) != 0x0) {
                GLLib.debugLog("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
                this.setAltPaletteMode(false);
            }
        }
        catch (Exception ex) {
            GLLib.assertCondition(false, new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(ex).toString());
        }
        if (Sprite.boundsBuffer != null) {
            this.setFrameBounds(null, 0, 0, 0, 0);
        }
    }


    public void setFrameBounds(final int[] rect, final int module, final int x, final int y, final int flags) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x;
        rect[3] = y;
        if ((flags & 0x4) == 0x0) {
            rect[2] += this.getModuleWidth(module);
            rect[3] += this.getModuleHeight(module);
            return;
        }
        // rotated: width and height swap
        rect[2] += this.getModuleHeight(module);
        rect[3] += this.getModuleWidth(module);
    }


    /*
     *   Calcula a caixa ocupada pelo frame sem desenhar
     * (boundsMode = 1 faz o desenho só acumular os limites).
     */
    public void computeBounds(int[] outBounds, int frame, int x, int y, int transform, int anchor)
    {
        // The bounds are static and shared by every sprite, so only one measurement may run at a
        // time. Starting from the extreme values lets the first drawn piece set them all. If
        // nothing is drawn, min stays above max, which marks an empty result.
        boundsMinX = boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        // Graphics may be null here because boundsMode is 1 while the draw runs. boundsMode must
        // go back to 0 afterwards or later draws would only measure.
        drawTransformed(null, frame, x, y, transform, anchor);
        boundsMode = 0;
        outBounds[0] = boundsMinX;
        outBounds[1] = boundsMinY;
        outBounds[2] = boundsMaxX;
        outBounds[3] = boundsMaxY;
    }


    public void computeBoundsScaled(int[] outBounds, int frame, int x, int y, int transform, int anchor, int scaleX, int scaleY)
    {
        boundsMinX = boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        drawFrame(null, frame, x, y, transform, anchor);
        boundsMode = 0;
        outBounds[0] = boundsMinX;
        outBounds[1] = boundsMinY;
        outBounds[2] = boundsMaxX;
        outBounds[3] = boundsMaxY;
    }


    public void computeTransformedBounds(int[] outBounds, int frame, int x, int y, int transform, boolean useAlt, boolean forceFallback)
    {
        // Without module data for this frame, or when asked, the box is measured by drawing it;
        // otherwise it comes from the stored frame box.
        if (forceFallback || getFrameFModuleCount(frame) <= 0)
        {
            // Sem metadata: mede desenhando o frame em modo de limites
            boundsMinX = boundsMinY = Integer.MAX_VALUE;
            boundsMaxX = boundsMaxY = Integer.MIN_VALUE;
            boundsMode = 1;
            drawLayer(null, frame, x, y, transform);
            boundsMode = 0;
        } else {
            // Modo normal usando metadata do frame
            int px = getFrameBoxX(frame);
            int py = getFrameBoxY(frame);
            int frameWidth = getFrameBoxWidth(frame);
            int frameHeight = getFrameBoxHeight(frame);
            // Transform bits: 1 mirrors X, 2 mirrors Y, 4 rotates. Mirroring moves the box to the
            // other side of the origin: px = 2, width 20 gives -22. The flips run before the
            // rotation, and this order must match the drawing code.
            if ((transform & 1) != 0)
                px = -px - frameWidth;
            if ((transform & 2) != 0)
                py = -py - frameHeight;
            if ((transform & 4) != 0)
            {
                // Rotation turns (px, py) into (-py - height, px) and swaps width and height.
                int t = px;
                px = -py - frameHeight;
                py = t;
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
            }
            if (GLLib.isOptionEnabled(18))
            {
                // Com este tag ativo, scale a posição do frame e também do
                // bounding box
                if(GLLib.isPositionScaled()) {
                    // Scales are percentages with integer truncation: x = 7 at 150 gives 10.
                    x = x * GLLib.getScaleX() / 100;
                    y = y * GLLib.getScaleY() / 100;
                }
                px = px * GLLib.getScaleX() / 100;
                py = py * GLLib.getScaleY() / 100;
                frameWidth = frameWidth * GLLib.getScaleX() / 100;
                frameHeight = frameHeight * GLLib.getScaleY() / 100;
            }
            // The max corner is min plus size: px = -8, x = 100, width 16 gives 92 to 108.
            boundsMinX = px + x;
            boundsMinY = py + y;
            boundsMaxX = boundsMinX + frameWidth;
            boundsMaxY = boundsMinY + frameHeight;
        }
        outBounds[0] = boundsMinX;
        outBounds[1] = boundsMinY;
        outBounds[2] = boundsMaxX;
        outBounds[3] = boundsMaxY;
    }


    public final void setFrameMapping(Sprite[] sprites, byte[] mapping, short[] mappingOffsets)
    {
        // Frame mapping is unavailable, so this call only raises a debug assert and changes
        // nothing.
        GLLib.assertCondition(false, "ASprite.SetFrameMappingData: you should enable sprite_useFrameMapping for using this functionality.");
    }


    public void loadSequences(short[] data) {
        int pos = 0;
        // Layout: a count, then two values per entry, then records of (index, n, n pairs). Each
        // record replaces the entry at that index with its first two values followed by the pairs.
        // For {2, a,b, c,d, 1, 1, e,f}, entry 1 becomes {c,d,e,f}. The index must be below the
        // count.
        cellDefault = data[pos++];
        cellIds = new short[cellDefault][];
        for(int i = 0; i < cellDefault; i++){
            cellIds[i] = new short[2];
            cellIds[i][0] = data[pos++];
            cellIds[i][1] = data[pos++];
        }
        while(pos < data.length){
            int cellIndex = data[pos++];
            short numFrames = data[pos++];
            short[] buffer = new short[2 + (2 * numFrames)];
            buffer[0] = cellIds[cellIndex][0];
            buffer[1] = cellIds[cellIndex][1];
            for(int i = 0; i < numFrames; i++){
                buffer[2 + (2 * i)] = data[pos++];
                buffer[2 + (2 * i) + 1] = data[pos++];
            }
            cellIds[cellIndex] = buffer;
        }
        computeBounds();
    }


    public int[] getCachedFrame(int frame, int palette, boolean create)
    {
        int[] result = null;

        // Once the palette row exists, its entry is returned even if null, and nothing is created.
        // The array rasterized on request is returned but not stored in extraOffsets.
        if(extraOffsets != null && extraOffsets[palette] != null)
        {
            result = extraOffsets[palette][frame];
        }
        else if(create)
        {
            result = rasterizeFrame(frame, palette, null, 2, 0);
        }
        return result;
    }


    /**
     *   Desenha o frame com a paleta dada num buffer e copia os pixels ARGB
     * para outPixels (tamanho w*h). Pixels magenta ficam como 0xFF00FF.
     * Retorna outPixels (ou um novo array se for null ou pequeno demais).
     */
    public int[] rasterizeFrame(int frame, int palette, int[] outPixels, int flags, int transform)
    {
        int frameW = getFrameBoxWidth(frame);
        int frameH = getFrameBoxHeight(frame);
        int offX = getFrameBoxX(frame);
        int offY = getFrameBoxY(frame);

        boolean flipX = (transform & 1) != 0;
        boolean flipY = (transform & 2) != 0;
        if(flipX)
            offX = -offX - frameW;
        if(flipY)
            offY = -offY - frameH;
        if((transform & 4) != 0)
        {
            int temp = offX;
            offX = -offY - frameH;
            offY = temp;
        }

        // The offsets are negated so the frame's top-left corner lands at 0,0 of the buffer: a
        // frame offset of -16 is drawn at 16.
        offX *= -1;
        offY *= -1;

        if(GLLib.isOptionEnabled(18))
        {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            frameW = frameW * scaleX / 100;
            frameH = frameH * scaleY / 100;
            offX = scaleX * offX / 100;
            offY = offY * scaleY / 100;
        }
        int pixelCount = frameW * frameH;
        // A zero-sized frame returns outPixels unchanged (possibly null), before the palette or
        // hasBackground is touched.
        if(frameW == 0 || frameH == 0)
            return outPixels;
        if(outPixels == null || outPixels.length < pixelCount)
            outPixels = new int[pixelCount];

        // The frame is drawn with the requested palette in slot 0, and slot 0 is restored before
        // returning.
        int savedPalette = currentPalettes[0];
        currentPalettes[0] = palette;

        int bufferW = frameW, bufferH = frameH;
        if((transform & 4) != 0)
        {
            bufferW = frameH;
            bufferH = frameW;
        }
        Image renderBuf = Image.createBlank(bufferW, bufferH);
        Graphics g = renderBuf.getGraphics();
        // Opaque magenta fills the buffer first, so any pixel still magenta after drawing was not
        // covered by the frame.
        g.setColor(0xFFFF00FF);
        g.fillRect(0, 0, bufferW, bufferH);
        if((transform & 4) != 0)
        {
            // Rotated drawing uses the screen size, so it is swapped to the buffer size during the
            // draw. It is then reset to the GLLib screen size, not to the previous values.
            screenWidth = bufferH;
            screenHeight = bufferW;
        }
        drawLayer(g, frame, offX, offY, transform);
        if((transform & 4) != 0)
        {
            screenWidth = GLLib.getScreenWidth();
            screenHeight = GLLib.getScreenHeight();
        }

        GLLib.getImageRGB(renderBuf, outPixels, 0, bufferW, 0, 0, bufferW, bufferH);

        // Marca os pixels com a cor de fundo (magenta) e anota se houve algum
        boolean foundBg = false;
        // The key is compared in its device-mapped form with alpha masked off. Matches are
        // rewritten as 0x00FF00FF, which has zero alpha.
        int magenta = GLLib.toDeviceColor(0xFF00FF);
        while(pixelCount > 0)
        {
            pixelCount--;
            if((outPixels[pixelCount] & 0xFFFFFF) != magenta)
                continue;
            outPixels[pixelCount] = 0xFF00FF;
            foundBg = true;
        }
        hasBackground = foundBg;
        currentPalettes[0] = savedPalette;
        return outPixels;
    }


    /**
     *   Quebra o texto em linhas de no máximo maxWidth.
     * O buffer devolvido guarda em [0] a contagem de linhas e, para cada linha,
     * início, tamanho, largura, altura e flags de formatação
     * (paleta & 0xFFF, 4096 = negrito, 8192 = sublinhado).
     */
    public short[] wrapText(String text, int maxWidth, int lineHeight, boolean forceBreak)
    {
        if(wrapBuffer == null)
            wrapBuffer = new short[1024];
        int length = text.length();
        short lineWidth = 0;
        short lineStart = 0;
        short writePos = 1;
        int curLineHeight = scaledHeight;
        int lastSpace = 0;
        boolean saveBold = bold;
        boolean saveScroll = scrollLocked;
        int savePalette = currentPalettes[0];
        boolean foundBreak = false;
        short wordWidth = 0;
        boolean curBold = bold;
        boolean curScroll = scrollLocked;
        int curPalette = currentPalettes[0];
        if(curPalette >= 4095)
            GLLib.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
        int pos = 0;
        // Packed line format: palette in the low 12 bits, 4096 for bold, 8192 for the underline
        // flag. Palette 3 with bold gives 4099.
        int pendingBreak = ((curBold ? 4096 : 0) & -4096) | (curPalette & 4095) | (curScroll ? 8192 : 0);
        while(pos < length)
        {
            char ch = text.charAt(pos);
            int charWidth = hasCharacter(ch) ? indexOfChar(ch) : getFrameFModuleX(mapChar(ch), 0);
            int charHeight = hasCharacter(ch) ? getCharMapping(ch) : getFrameBoxHeight(mapChar(ch));
            // Line height is the tallest character seen on the line, never below scaledHeight.
            if(curLineHeight >= charHeight)
                charHeight = curLineHeight;
            // Último índice tratado nesta volta e último espaço para a próxima
            int endPos;
            int nextSpace;
            if(ch != ' ' && ch != delimiter)
            {
                if(ch == '\\')
                {
                    // An escape reads the next character, so text must not end with a lone
                    // backslash.
                    char ctrl = text.charAt(pos + 1);
                    if(ctrl == '^')
                    {
                        curBold = !curBold;
                    } else if(ctrl == '_')
                    {
                        curScroll = !curScroll;
                    } else
                    {
                        // Troca de paleta inline: dígito após a barra
                        int palVal = (ctrl & 0xFF) - 48;
                        if(palVal < paletteCount)
                            curPalette = palVal;
                    }
                    curLineHeight = charHeight;
                    nextSpace = lastSpace;
                    // Skipping pos + 1 consumes the escape pair without adding width.
                    endPos = pos + 1;
                } else if(ch == '\n')
                {
                    wrapBuffer[writePos++] = lineStart;
                    wrapBuffer[writePos++] = (short)(pos - lineStart);
                    wrapBuffer[writePos++] = lineWidth;
                    wrapBuffer[writePos++] = (short)charHeight;
                    lineStart = (short)(pos + 1);
                    lineWidth = 0;
                    curLineHeight = scaledHeight;
                    wrapBuffer[writePos++] = (short)pendingBreak;
                    if(curPalette >= 4095)
                        GLLib.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                    pendingBreak = ((curBold ? 4096 : 0) & -4096) | (curPalette & 4095) | (curScroll ? 8192 : 0);
                    nextSpace = lastSpace;
                    endPos = pos;
                    foundBreak = false;
                } else if(ch < ' ' && ch != '\002')
                {
                    // Caracteres de controle (exceto \002) não ocupam largura
                    nextSpace = lastSpace;
                    endPos = pos;
                    curLineHeight = charHeight;
                } else
                {
                    if(ch == '\002')
                        ch = text.charAt(pos);
                    int charAdvW = ch == ' ' ? getScaledMaxWidth() : charWidth + getScaledDepth();
                    if(curBold)
                        charAdvW++;
                    wordWidth = (short)((short)charAdvW + wordWidth);
                    lineWidth = (short)((short)charAdvW + lineWidth);
                    if(lineWidth > maxWidth)
                    {
                        // forceBreak ou sem espaço anterior na linha → quebra no char atual
                        boolean forceWordBreak = forceBreak || !foundBreak;
                        int breakWordKey = 0;
                        short posEoL;
                        if(forceWordBreak)
                        {
                            // The character that overflowed moves to the next line, so its advance
                            // is taken off this line's width.
                            posEoL = (short)(lineWidth - (short)charAdvW);
                            nextSpace = 0;
                            // Setting endPos to pos - 1 makes the loop revisit the overflowing
                            // character as the first one of the new line. The +1 in the stored
                            // length keeps that line ending at pos - 1.
                            endPos = pos - 1;
                            wordWidth = 0;
                            breakWordKey = 1;
                        } else
                        {
                            // Volta para depois do último espaço
                            posEoL = (short)(lineWidth - (short)getScaledMaxWidth());
                            nextSpace = lastSpace;
                            endPos = lastSpace;
                        }
                        wrapBuffer[writePos++] = lineStart;
                        wrapBuffer[writePos++] = (short)(breakWordKey + (endPos - lineStart));
                        // The partial word already counted is moved out of this line's width.
                        wrapBuffer[writePos++] = (short)(posEoL - wordWidth);
                        wrapBuffer[writePos++] = (short)charHeight;
                        if(forceWordBreak)
                        {
                            wordWidth = 0;
                            savePalette = curPalette;
                            saveScroll = curScroll;
                        } else
                        {
                            curBold = saveBold;
                        }
                        wrapBuffer[writePos++] = (short)pendingBreak;
                        if(curPalette >= 4095)
                            GLLib.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        pendingBreak = (savePalette & 4095) | (curBold ? 4096 : 0) | (saveScroll ? 8192 : 0);
                        lineStart = (short)(endPos + 1);
                        curLineHeight = scaledHeight;
                        lineWidth = 0;
                        curPalette = savePalette;
                        curScroll = saveScroll;
                        saveBold = curBold;
                        foundBreak = false;
                    } else
                    {
                        nextSpace = lastSpace;
                        endPos = pos;
                        curLineHeight = charHeight;
                    }
                }
            } else
            {
                // Espaço ou delimitador: possível ponto de quebra
                if(ch == ' ')
                    lineWidth = (short)((short)getScaledMaxWidth() + lineWidth);
                short spacePos = (short)pos;
                wordWidth = 0;
                savePalette = curPalette;
                // A space that pushes the line past maxWidth ends the line there, and the space's
                // own width is taken back off.
                if(lineWidth > maxWidth && !forceBreak)
                {
                    foundBreak = false;
                    if(text.charAt(spacePos) == ' ')
                        lineWidth -= (short)getScaledMaxWidth();
                    wrapBuffer[writePos++] = lineStart;
                    wrapBuffer[writePos++] = (short)(spacePos - lineStart);
                    wrapBuffer[writePos++] = lineWidth;
                    wrapBuffer[writePos++] = (short)charHeight;
                    wrapBuffer[writePos++] = (short)pendingBreak;
                    if(curPalette >= 4095)
                        GLLib.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                    pendingBreak = (savePalette & 4095) | (curBold ? 4096 : 0) | (curScroll ? 8192 : 0);
                    // This sets lineStart to spacePos + 1.
                    lineStart = (short)((short)(spacePos - lineStart + 1) + lineStart);
                    curLineHeight = scaledHeight;
                    lineWidth = 0;
                    curPalette = savePalette;
                    endPos = pos;
                    saveScroll = curScroll;
                    nextSpace = spacePos;
                    saveBold = curBold;
                } else
                {
                    foundBreak = true;
                    endPos = pos;
                    saveScroll = curScroll;
                    saveBold = curBold;
                    nextSpace = spacePos;
                    curLineHeight = charHeight;
                }
            }
            pos = endPos + 1;
            lastSpace = nextSpace;
        }
        wrapBuffer[writePos++] = lineStart;
        wrapBuffer[writePos++] = (short)(text.length() - lineStart);
        wrapBuffer[writePos++] = lineWidth;
        wrapBuffer[writePos++] = (short)curLineHeight;
        // The last entry is written without advancing, so writePos + 1 is the number of used
        // slots.
        wrapBuffer[writePos] = (short)pendingBreak;
        // Slot 0 receives the used slot count divided by getFrameDataIndex(), read as the number of
        // lines.
        wrapBuffer[0] = (short)((short)(writePos + 1) / getFrameDataIndex());
        return wrapBuffer;
    }


    /** Limpa o cache de todos os frames da paleta dada. */
    public void clearFrameLayers(int pal)
    {
        // A palette outside 0..paletteCount-1 is ignored, and frames are cleared from last to
        // first.
        if(pal >= 0 && pal < paletteCount) {
          int module = moduleCount;
          while(--module >= 0)
          {
              clearCacheEntry(pal, module);
          }
      }
    }


    // GETTERS 

    public final int getAnimFrameX(int anim, int aframe)
    {
        // animFrameStarts[anim] is where the animation's frames start; aframe counts from there.
        int offset = animFrameStarts[anim] + aframe;
        return getAFrameX(offset);
    }


    public int getPaletteEntry(int image, int palette, int index)
    {
        return ((int[])getPaletteData(0, palette))[index];
    }


    public void release()
    {
        animationData = null;
        aframeFramesShort = null;
        aframeFramesByte = null;
        animFrameCountsShort = null;
        frameFModuleStarts = null;
        frameBoxesByte = null;
        frameBoxesShort = null;
        frameAlphas = null;
        frameFlagsShort = null;
        frameFlags = null;
        frameIndexShort = null;
        frameBoundaries = null;
        frameDataByteA = null;
        fmoduleModulesByte = null;
        fmoduleModulesShort = null;
        animFrameStarts = null;
        auxData = null;
        extraShorts = null;
        frameDataR = null;
        moduleWidth = null;
        moduleHeight = null;
        frameFModuleCounts = null;
        if(moduleMaps != null)
        {
            for(int i = 0; i < moduleMaps.length; i++)
            {
                moduleMaps[i] = null;
            }
            moduleMaps = null;
        }
        if(moduleMapOffsetsByte != null)
        {
            for(int j = 0; j < moduleMapOffsetsByte.length; j++)
            {
                moduleMapOffsetsByte[j] = null;
            }
            moduleMapOffsetsByte = null;
        }
        if(moduleMapOffsetsShort != null)
        {
            for(int k = 0; k < moduleMapOffsetsShort.length; k++)
            {
                moduleMapOffsetsShort[k] = null;
            }
            moduleMapOffsetsShort = null;
        }
        if(frameByteRowsB != null)
        {
            for(int l = 0; l < frameByteRowsB.length; l++)
            {
                frameByteRowsB[l] = null;
            }
            frameByteRowsB = null;
        }
        if(paletteData != null)
        {
            for(int i1 = 0; i1 < paletteData.length; i1++)
            {
                paletteData[i1] = null;
            }
            paletteData = null;
        }
        clearCacheImages();
    }


    /**
     *   Regenera a imagem em cache do frame idx com a paleta pal.
     */
    public void refreshFrame(int pal, int idx, boolean noRGBUpdate)
    {
        // The palette reported by getCurrentPalette is saved, pal is used for decoding, and the saved
        // one is restored afterwards. The cached image is replaced only when decodeBytes reports
        // success.
        if(hasPaletteData())
        {
            int reqIdx = getCurrentPalette(idx);
            Image image = cacheImages[pal][idx];
            int frameX = getRectX(idx);
            int frameY = getRectY(idx);
            setCurrentPalette(idx, pal);
            // Without per-frame rows, the shared childAttrs bytes are decoded for every frame.
            byte[] data = frameByteRowsList == null ? childAttrs : frameByteRowsList[idx];
            if(data != null)
            {
                if(decodeBytes(idx, data, 0, frameX, frameY))
                {
                    cacheImages[pal][idx] = Image.createFromPixels(tempIntBuffer, frameX, frameY, true);
                }
            }
            setCurrentPalette(idx, reqIdx);
        }
    }


    /*
     *   Desenha o frame alinhado pela caixa do frame conforme os bits de anchor
     * (horizontal: 4 = esquerda, 1 = centro, 8 = direita;
     *  vertical: 0x10 = topo, 2 = centro, 0x20 = base).
     */
    public void drawAligned(Graphics g, int frame, int x, int y, int transform, int anchor)
    {
        // Boxes are stored as x, y, width, height. Width and height are unsigned (up to 65535 in
        // shorts, 255 in bytes) and are turned into corners here.
        if((flags & 0x400) != 0 || (renderFlags & 4) != 0)
        {
            frameBox[0] = frameBoxesShort[frame << 2];
            frameBox[1] = frameBoxesShort[(frame << 2) + 1];
            frameBox[2] = (frameBoxesShort[(frame << 2) + 2] & 0xFFFF) + frameBox[0];
            frameBox[3] = (frameBoxesShort[(frame << 2) + 3] & 0xFFFF) + frameBox[1];
        }
        else
        {
            frameBox[0] = frameBoxesByte[frame << 2];
            frameBox[1] = frameBoxesByte[(frame << 2) + 1];
            frameBox[2] = (frameBoxesByte[(frame << 2) + 2] & 0xFF) + frameBox[0];
            frameBox[3] = (frameBoxesByte[(frame << 2) + 3] & 0xFF) + frameBox[1];
        }
        // Left wins over center, and center over right; with no horizontal bit, x is used as
        // given. For a box from -10 to 30, center alignment draws at x - 10.
        int drawX = (anchor & 4) != 0 ? x - frameBox[0] : (anchor & 1) != 0 ? x - (frameBox[0] + ((frameBox[2] - frameBox[0]) >> 1)) : (anchor & 8) != 0 ? x - frameBox[2] : x;
        int drawY = (anchor & 0x10) != 0 ? y - frameBox[1] : (anchor & 2) != 0 ? y - (frameBox[1] + ((frameBox[3] - frameBox[1]) >> 1)) : (anchor & 0x20) != 0 ? y - frameBox[3] : y;
        drawLayer(g, frame, drawX, drawY, transform);
    }


    /**
     *   Cache RGB manual não está disponível nesta build; só avisa.
     */
    public void setUseManualCacheRGB(boolean enabled)
    {
        GLLib.debugLog("SetUseCacheRGB: You need to enable sprite_useManualCacheRGBArrays to use this functionality!");
    }


    public void loadSequencesInt(int[] data) {
        int pos = 0;
        cellCount = data[pos++];
        cellIndexes = new int[cellCount][];
        for(int i = 0; i < cellCount; i++){
            cellIndexes[i] = new int[2];
            cellIndexes[i][0] = data[pos++];
            cellIndexes[i][1] = data[pos++];
        }
        while(pos < data.length){
            int cellIndex = data[pos++];
            int numFrames = data[pos++];
            int[] buffer = new int[2 + (2 * numFrames)];
            buffer[0] = cellIndexes[cellIndex][0];
            buffer[1] = cellIndexes[cellIndex][1];
            for(int i = 0; i < numFrames; i++){
                buffer[2 + (2 * i)] = data[pos++];
                buffer[2 + (2 * i) + 1] = data[pos++];
            }
            cellIndexes[cellIndex] = buffer;
        }
        computeBounds();
    }


    /** Box of the frame shown by animation frame aframe of anim, with its offset and the transform applied. */
    public void getTransformedBounds(int[] outBounds, int anim, int aframe, int x, int y, int transform)
    {
        // The animation frame's offset gets the same flips as the frame, and rotation maps (px, py) to (-py,
        // px): 5, 3 becomes -3, 5.
        int flag = getAnimFrameFlags(anim, aframe, transform);
        int frame = getAnimFrame(anim, aframe);
        int px = getAnimFrameX(anim, aframe);
        int py = getAnimFrameY(anim, aframe);
        if((transform & 1) != 0)
            px = -px;
        if((transform & 2) != 0)
            py = -py;
        int offX;
        if((transform & 4) != 0)
        {
            offX = -py;
            py = px;
        } else
        {
            offX = px;
        }
        // The combined flag from getAnimFrameFlags replaces transform for the frame's own box.
        computeTransformedBounds(outBounds, frame, x + offX, y + py, flag, false, false);
    }


    public int getCurrentModuleMap()
    {
        return currentModuleMap;
    }


    public final int getAnimFrameY(int anim, int aframe)
    {
        int offset = animFrameStarts[anim] + aframe;
        return getAFrameY(offset);
    }


    public void allocFrameInts(int image, int palette, int size) {
        // paletteData and its row for image must already exist; any array already there is
        // replaced.
        paletteData[image][palette] = new int[size];
    }


    public void drawFrame(Graphics g, int frame, int element, int x, int y, int transform) {
        int idx = getFModuleIndex(frame, element);
        int flag = getFModuleFlags(idx);
        int rawModule = getFModuleModule(idx);

        // apply per-frame palette if enabled
        if ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
            currentPalettes[0] = fmodulePalettes[idx] & 0xFF;
        }

        int pixelOffsetX = 0;
        int pixelOffsetY = 0;
        int module;
        int modW = 0;
        int modH = 0;

        if ((flag & 0x10) != 0 || currentModuleMap < 0) {
            module = rawModule;
        } else {
            // apply palette-based pixel offsets if enabled
            if ((featureFlags & 0x40000) != 0) {
                if ((featureFlags & 0x80000) != 0) {
                    // Offsets hold an (x, y) pair per module, at entries 2m and 2m+1. For example,
                    // module 3 reads entries 6 and 7.
                    pixelOffsetX = moduleMapOffsetsShort[currentModuleMap][rawModule << 1];
                    pixelOffsetY = moduleMapOffsetsShort[currentModuleMap][(rawModule << 1) + 1];
                } else {
                    // This uses the same pair layout with signed bytes, so offsets stay within
                    // -128..127.
                    pixelOffsetX = moduleMapOffsetsByte[currentModuleMap][rawModule << 1];
                    pixelOffsetY = moduleMapOffsetsByte[currentModuleMap][(rawModule << 1) + 1];
                }
            }
            // The mapped id is read unsigned, which allows ids up to 65535.
            module = moduleMaps[currentModuleMap][rawModule] & 0xFFFF;
        }

        // Nested frames keep modW and modH at 0, so mirroring and rotation only negate or swap
        // their offsets.
        if ((flag & 0x10) == 0) {
            modW = getModuleWidth(module);
            modH = getModuleHeight(module);
        }

        int offsetX = pixelOffsetX + getFModuleX(idx);
        int offsetY = pixelOffsetY + getFModuleY(idx);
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
        if ((transform & 1) != 0) {
            // Only the three transform bits are replaced. Bits 0xF8, including the nested-frame
            // bit 0x10, pass through unchanged.
            int bottomLeft = flag & 0xF8;        // upper bits (keep)
            int oldFlip = flag & 0x07;           // current flip bits in flag
            int newFlip = mirrorXTransformTable[oldFlip];
            flag = bottomLeft | newFlip;
            // Mirroring about the anchor maps the span [offsetX, offsetX+w) to [-offsetX-w,
            // -offsetX). For example, offset 5 with width 10 becomes -15.
            offsetX = -offsetX - widthSwap;
        }

        // Mirror bit 2: flip vertically
        if ((transform & 2) != 0) {
            int bottomLeft = flag & 0xF8;
            int oldFlip = flag & 0x07;
            int newFlip = mirrorYTransformTable[oldFlip];
            flag = bottomLeft | newFlip;
            // This is the vertical counterpart of the horizontal mirror. For example, offset -8
            // with height 6 becomes 2.
            offsetY = -offsetY - heightSwap;
        }

        // Mirror bit 4: rotate the flip bits and swap offsets
        if ((transform & 4) != 0) {
            // Rotation maps (x, y) to (-y-h, x), with h taken before rotation. For example, (4, 2)
            // with h 6 becomes (-8, 4).
            int bottomLeft = flag & 0xF8;
            int oldFlip = flag & 0x07;
            int newFlip = rotateTransformTable[oldFlip];
            flag = bottomLeft | newFlip;

            // With feature 18 on, offsets are rotated only when the counter is a multiple of
            // GLLib.counterModulus. On other counts they are handed to GLLib below.
            if (!GLLib.isOptionEnabled(18) || GLLib.getFrameCounter() % GLLib.counterModulus == 0) {
                // rotate offsets
                int tmp = -offsetY - heightSwap;
                offsetY = offsetX;
                offsetX = tmp;
            }
        }

        if (GLLib.isOptionEnabled(18) && boundsMode != 1) {
            if (GLLib.getFrameCounter() % GLLib.counterModulus != 0) {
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
                // flag & 0x0F also carries bit 3, which becomes the transform argument of the nested
                // draw.
                drawLayer(g, module, drawX, drawY, flag & 0x0F);
            }
        } else if (getDrawMode() == 1 || getDrawMode() == 0 || drawDepth > 1) {
            drawFrameWithPalette(g, rawModule, drawX, drawY, flag & 0x0F, modW, modH);
        }
    }


    public void drawFrameWithPalette(Graphics g, int module, int x, int y, int transform, int modW, int modH) {
        tempIntBuffer[0] = modW;
        tempIntBuffer[1] = modH;
        paintModule(g, module, x, y, transform, tempIntBuffer);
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
    public void setCacheImage(int[] pixels, int w, int h, int palette, int module) {
        boolean hasAlpha = false;
        int n = w * h;

        for (int i = 0; i < n; i++) {
            if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                hasAlpha = true;
                break;
            }
        }

        cacheImages[palette][module] = GLLib.createRGBImage(pixels, w, h, hasAlpha);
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


    public int getFrameModule(int frame, int element) {
        return getFModuleModule(getFModuleIndex(frame, element));
    }


    /**
     * Gives each target entry that has nonzero alpha and an RGB other than 0xFF00FF the mask
     * palette's red channel as its alpha. The mask palette needs at least as many entries as the
     * target.
     */
    public void modifyPaletteAlpha(int image, int targetPal, int maskPal) {
        int i;
        if (targetPal < 0) {
            GLLib.assertCondition(false, "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }

        if (targetPal >= paletteCount) {
            GLLib.assertCondition(false, new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ")
                    .append(targetPal)
                    .toString());
        }

        if (maskPal < 0) {
            GLLib.assertCondition(false, "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }

        if (maskPal >= paletteCount) {
            GLLib.assertCondition(false, new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ")
                    .append(maskPal)
                    .toString());
        }

        // These two fields are what setPaletteBoth later passes to applyPalette.
        paletteHasAlpha = true;
        paletteHasPartialAlpha = true;
        int[] targetArr = (int[]) getPaletteData(image, targetPal);
        int[] maskArr = (int[]) getPaletteData(image, maskPal);

        for (i = 0; i < targetArr.length; ++i) {
            if ((targetArr[i] & 0xFFFFFF) != 0xFF00FF && (targetArr[i] >> 24) != 0) {
                targetArr[i] &= 0xFFFFFF;
                // Shifting red by 8 moves it into the alpha byte. For example, 0x00400000 becomes
                // 0x40000000.
                targetArr[i] |= ((maskArr[i] & 0xFF0000) << 8);
            }
        }
    }


    public final void drawLayer(Graphics g, int frame, int x, int y, int transform) {
        drawModule(g, frame, x, y, transform);
    }


    public void drawFrameScaled(Graphics g, int frame, int x, int y, int transform, int scale) {
        drawFrameColored(g, frame, x, y, transform, scale, scale, false);
    }


    public int getAnimCount() {
        int size = 0;
        if ((flags & 0x80000) != 0) {
            if (animFrameCountsShort != null) {
                size = animFrameCountsShort.length;
            }
        } else if (animFrameCountsByte != null) {
            size = animFrameCountsByte.length;
        }
        return size;
    }


    int getCharWidth(char ch) {
        // A space uses the scaled width. Every other character uses the unscaled x of its frame's
        // first element.
        return ch == ' ' ? getScaledMaxWidth() : getFrameFModuleX(mapChar(ch), 0);
    }


    public int getFrameFModuleFlags(int frame, int element) {
        return getFModuleFlags(getFModuleIndex(frame, element));
    }


    /**
     * Walks the elements of the frame and recurses into nested frames. It creates a cache
     * image for each module and palette pair that has none yet.
     */
    public void buildFrameCache(int palette, int frame, int moduleMap) {
        boolean oldDrawEnabled = drawEnabled;

        int elementCount = getFrameFModuleCount(frame);
        for (int i = 0; i < elementCount; i++) {
            int module = getFrameModule(frame, i);
            if ((getFrameFModuleFlags(frame, i) & 0x10) != 0) {
                buildFrameCache(palette, module, moduleMap);
            } else {
                if (moduleMap >= 0) {
                    if (moduleMaps == null) {
                        GLLib.assertCondition(false, "BuildFrameCacheImages: Module Mappings are null!");
                    }
                    if (moduleMap >= 16) {
                        GLLib.assertCondition(false, new StringBuffer()
                                .append("BuildFrameCacheImages: Module Mapping ")
                                .append(moduleMap)
                                .append(" is out of range!")
                                .toString());
                    }
                    if (moduleMaps[moduleMap] == null) {
                        GLLib.assertCondition(false, new StringBuffer()
                                .append("BuildFrameCacheImages: Module Mapping for ")
                                .append(moduleMap)
                                .append(" is null!")
                                .toString());
                    }
                    module = moduleMaps[moduleMap][module] & 0xFFFF;
                }
                // The per-element palette is used only when flags bit 0x4000 is set and
                // renderFlags bit 0x10 is clear. Otherwise the palette parameter is used.
                int modulePalette = ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0)
                        ? getFModulePalette(frame, i)
                        : palette;
                if (getCacheImage(module, modulePalette) == null) {
                    buildModuleImages(modulePalette, module, module, -1);
                }
            }
        }
    }


    public void drawModule(Graphics g, int frame, int x, int y, int transform) {
        // Counts nesting depth for drawFrame, so the decrement at the end must run on every exit.
        drawDepth++;

        int count = getFrameFModuleCount(frame);
        if (count > 0) {
            if (isFeatureAvailable()) {
                cacheKey = 0x0FFFFFFF;
            }

            int i;
            for (i = 0; i < count; i++) {
                drawFrame(g, frame, i, x, y, transform);
            }

            if (isFeatureAvailable()) {
                cacheKey = 0x0FFFFFFF;
            }
        }

        drawDepth--;
    }


    public int getFrameCount() {
        return frameFModuleCounts != null ? frameFModuleCounts.length : 0;
    }


    public int getFModuleIndex(int frame, int element) {
        // The + binds tighter than &, so the sum wraps to 16 bits. For example, 65535 + 2 gives 1.
        return frameFModuleStarts[frame] + element & 0xFFFF;
    }


    void releaseUnmarkedModuleData(boolean flag) {
        GLLib.assertCondition(false,
                "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!");
        if (markingBytes == null) {
            GLLib.assertCondition(false,
                    "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!");
        }
    }


    public int getFModulePalette(int frame, int element) {
        int result;
        if ((flags & 0x4000) != 0) {
            result = getFModuleIndex(frame, element);
            return fmodulePalettes[result];
        } else {
            result = getDefaultPalette();
        }
        return result;
    }


    public void drawModuleAt(Graphics g, int moduleIndex, int x, int y, int transform) {
        int modWidth = getModuleWidth(moduleIndex);
        int modHeight = getModuleHeight(moduleIndex);

        tempIntBuffer[0] = modWidth;
        tempIntBuffer[1] = modHeight;

        paintModule(g, moduleIndex, x, y, transform, tempIntBuffer);
    }


    public final int getFrameFModuleX(int frame, int element) {
        // The second argument is added to the frame's first element index, so it selects the n-th
        // element of the frame.
        return getFModuleX(frameFModuleStarts[frame] + element);
    }


    public boolean hasSpriteFlag(int flag) {
        return (featureFlags & flag) != 0;
    }


    public final int getAnimFrameCount(int anim) {
        // With flags bit 0x80000 set, counts come from the 16-bit table and are read signed.
        // Otherwise they come from bytes read unsigned.
        return (flags & 0x80000) != 0 ? animFrameCountsShort[anim] : animFrameCountsByte[anim] & 0xFF;
    }


    public final int getFrameFModuleY(int frame, int element) {
        return getFModuleY(frameFModuleStarts[frame] + element);
    }


    public boolean hasPaletteData() {
        return altCacheImages != null || altCacheImages2 != null;
    }


    public final int getFrameFModuleCount(int frame) {
        return frameFModuleCounts[frame] & 0xFF;
    }


    public int getAnimFrame(int anim, int aframe) {
        int offset = animFrameStarts[anim] + aframe;
        // animFrameStarts gives the start of the animation's frames. Flags bit 0x200000 selects 16-bit
        // entries over unsigned bytes.
        return (flags & 0x200000) != 0 ? aframeFramesShort[offset] : aframeFramesByte[offset] & 0xFF;
    }


    /**
     * Reads the y offsets of elements 0..2 of frame 0. For example, y0 = -10 and y1 = 4 give
     * baseSpacing 10 and scaledHeight 14.
     */
    public void computeBounds() {
        baseSpacing = -getFrameFModuleY(0, 0);
        scaledHeight = getFrameFModuleY(0, 1) + baseSpacing;
        computeWidth();
        computeAdvance();
    }


    public final int getScaledWidth() {
        // textScale is fixed point with 256 as 1.0, and -1 means unscaled. For example, 20 at 128
        // gives 10.
        return textScale >= 0 ? lineOffset * textScale >> 8 : lineOffset;
    }


    public final int getModuleFlags(int moduleIndex) {
        // The top bit is dropped, so results stay within 0..127.
        return bitFlags != null ? bitFlags[moduleIndex] & 0x7F : 0;
    }


    public Image getCacheImage(int module, int palette) {
        // Tries cacheImages first, then layer 0 of moduleCacheImages3D. Out-of-range indices give
        // null instead of throwing.
        return cacheImages != null && palette >= 0 && palette < cacheImages.length && cacheImages[palette] != null
                && module >= 0 && module < cacheImages[palette].length
                        ? cacheImages[palette][module]
                        : moduleCacheImages3D != null && palette >= 0 && palette < moduleCacheImages3D.length
                                && moduleCacheImages3D[palette] != null && module >= 0
                                && module < moduleCacheImages3D[palette].length
                                        ? moduleCacheImages3D[palette][module][0]
                                        : null;
    }


    public final int getModuleWidth(int moduleIndex) {
        return moduleWidth[moduleIndex] & 0xFFFF;
    }


    public Object getPaletteData(int image, int palette) {
        // An out-of-range palette gives null, but image itself is not range-checked.
        return palette >= 0 && palette < getPaletteCount(image)
                && paletteData != null && palette < paletteData[image].length
                        ? paletteData[image][palette]
                        : null;
    }


    public void computeWidth() {
        lineOffset = getFrameFModuleY(0, 2) - getFrameFModuleY(0, 1);
    }


    public final int getScaledHeight() {
        return textScale >= 0 ? scaledHeight * textScale >> 8 : scaledHeight;
    }


    public final int getModuleHeight(int moduleIndex) {
        return moduleHeight[moduleIndex] & 0xFFFF;
    }


    public final int getScaledMaxWidth() {
        return textScale >= 0 ? scaledMaxWidth * textScale >> 8 : scaledMaxWidth;
    }


    public final int getAFrameX(int aframe) {
        return (flags & 0x40000) != 0 ? aframeXShort[aframe] : aframeXByte[aframe];
    }


    public final void setModuleWidth(int moduleIndex, int width) {
        moduleWidth[moduleIndex] = (short) width;
    }


    public final int getAFrameY(int aframe) {
        return (flags & 0x40000) != 0 ? aframeYShort[aframe] : aframeYByte[aframe];
    }


    public void computeAdvance() {
        scaledMaxWidth = getFrameFModuleX(mapChar(32), 0);
    }


    public final void setModuleHeight(int moduleIndex, int height) {
        moduleHeight[moduleIndex] = (short) height;
    }


    public final int getScaledDepth() {
        return textScale >= 0 ? scaledDepth * textScale >> 8 : scaledDepth;
    }


    public final int getFModuleX(int fmodule) {
        return fmoduleX[fmodule];
    }


    public final void setFModuleX(int fmodule, int x) {
        fmoduleX[fmodule] = (short) x;
    }


    public final int getScaledOriginY() {
        return textScale >= 0 ? scaledHeight * textScale >> 8 : scaledHeight;
    }


    public final int getFModuleY(int fmodule) {
        return fmoduleY[fmodule];
    }


    public final void setFModuleY(int fmodule, int y) {
        fmoduleY[fmodule] = (short) y;
    }


    public int getFrameBoxWidth(int frameIndex) {
        // Four entries per frame, at 4f..4f+3. Frame 5 reads entries 20..23. The 16-bit table is
        // used when flags bit 0x400 or alt palette mode (renderFlags bit 4) is set. Width and height
        // read unsigned, x and y signed.
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? frameBoxesByte[(frameIndex << 2) + 2] & 0xFF
                : frameBoxesShort[(frameIndex << 2) + 2] & 0xFFFF;
    }


    public int getFrameBoxHeight(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? frameBoxesByte[(frameIndex << 2) + 3] & 0xFF
                : frameBoxesShort[(frameIndex << 2) + 3] & 0xFFFF;
    }


    public int getDefaultPalette() {
        return getCurrentPalette(0);
    }


    public int getFrameBoxX(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? frameBoxesByte[(frameIndex << 2) + 0]
                : frameBoxesShort[(frameIndex << 2) + 0];
    }


    public void setCurrentPalette(int image, int palette) {
        // A palette outside 0..paletteCounts[image]-1 is ignored without any change.
        if (palette < paletteCounts[image] && palette >= 0) {
            currentPalettes[image] = palette;
            if (!isPaletteAllocated(image, palette)) {
                GLLib.assertCondition(false, "SetCurrentPalette: palette data is not allocated!");
            }
        }
    }


    public int getFrameBoxY(int frameIndex) {
        return (flags & 0x400) == 0 && (renderFlags & 4) == 0
                ? frameBoxesByte[(frameIndex << 2) + 1]
                : frameBoxesShort[(frameIndex << 2) + 1];
    }


    public void setPaletteBoth(int palette, int alpha) {
        modifyPaletteAlpha(0, palette, alpha, paletteHasAlpha, paletteHasPartialAlpha);
    }


    public int getFModuleModule(int fmodule) {
        int flag = getFModuleFlags(fmodule);
        return (flags & 0x100000) != 0 ? fmoduleModulesShort[fmodule] & 0xFFFF : fmoduleModulesByte[fmodule] & 0xFF;
    }


    public void clearCacheImages() {
        if (cacheImages != null) {
            int i;
            for (i = 0; i < cacheImages.length; i++) {
                cacheImages[i] = null;
            }
            // After this, getCacheImage falls back to moduleCacheImages3D.
            cacheImages = null;
        }
    }


    public void modifyPalette(int targetPal, int maskPal) {
        modifyPaletteAlpha(0, targetPal, maskPal);
    }


    public int getDrawMode() {
        return currentDrawMode;
    }


    public int getFModuleFlags(int fmodule) {
        return fmoduleFlagBytes[fmodule] & 0xFF;
    }


    /**
     * Returns false when palette is at least paletteCounts[image]. It returns true
     * whenever paletteData is null.
     */
    public boolean isPaletteAllocated(int image, int palette) {
        boolean result = true;

        if (palette < 0) {
            GLLib.assertCondition(false, new StringBuffer()
                    .append("DeallocatePalette: invalid palette(")
                    .append(palette)
                    .append(") passed").toString());
        }

        if (palette >= 20) {
            GLLib.assertCondition(false, new StringBuffer()
                    .append("DeallocatePalette: palId(")
                    .append(palette)
                    .append(") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!")
                    .toString());
        }

        if (palette >= paletteCounts[image]) {
            result = false;
        } else {
            if (paletteData != null) {
                if (getPaletteData(image, palette) == null) {
                    result = false;
                }
            }
        }

        return result;
    }


    public int getModuleImageIndex(int module) {
        return moduleImageIndexes == null ? 0 : moduleImageIndexes[module];
    }


    /**
     * Temporarily makes the default palette an identity map (entry i holds i), so decoded pixels
     * equal palette indices. Modules from moduleIdx through lastFrame, inclusive, are cached.
     * Passing -1 means up to moduleCount - 1.
     */
    public void buildPaletteIndexCache(int moduleIdx, int startFrame) {
        int lastFrame;

        GLLib.assertCondition(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");

        if (moduleIdx < 0) {
            GLLib.assertCondition(false, new StringBuffer()
                    .append("BuildPaletteIndexCacheImages: Module index is ")
                    .append(moduleIdx)
                    .append(", it can't be negative!")
                    .toString());
        }

        if (moduleCount != 0) {
            lastFrame = startFrame;

            if (startFrame == -1) {
                lastFrame = moduleCount - 1;
            }

            if (extraFlags == null) {
                extraFlags = new byte[moduleCount][];
            }

            int origPalette = getDefaultPalette();
            int origPaletteSize = paletteSizes[0];
            setPaletteForAllImages(0);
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
                    int numPixels = getModuleWidth(i) * getModuleHeight(i);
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

            setPaletteForAllImages(origPalette);
            System.arraycopy(backup, 0, palette, 0, origPaletteSize);
        }
    }


    public Object getPaletteObject(int palette) {
        return getPaletteData(0, palette);
    }


    /**
     * A module of -1 clears the whole row for the palette.
     */
    public void clearCacheEntry(int palette, int module) {
        if (cacheImages != null && palette < cacheImages.length) {
            if (module == -1) {
                cacheImages[palette] = null;
            } else if (cacheImages[palette] != null) {
                cacheImages[palette][module] = null;
            }
        }
    }


    /**
     * Each nested element is replaced by the count of its own frame. For example, 3 elements with
     * one nested frame of 4 give 3 - 1 + 4 = 6.
     */
    public int countModuleFrames(int frame) {
        int elementCount = getFrameFModuleCount(frame);
        int totalFrames = elementCount;
        for (int i = 0; i < elementCount; i++) {
            int module = getFrameModule(frame, i);
            if ((getFrameFModuleFlags(frame, i) & 0x10) != 0) {
                totalFrames--;
                totalFrames += countModuleFrames(module);
            }
        }
        return totalFrames;
    }


    public int[] getPaletteColors(int frame, int palette) {
        return getCachedFrame(frame, currentPalettes[0], false);
    }

    public static void setFrameMappingEnabled(boolean enabled)
    {
        frameMappingEnabled = enabled;
    }

    public static void setFrameCacheOff(boolean off)
    {
        cacheEnabled = !off;
    }

    /**
     * Offset of a module's pixel data in its row of frameByteRowsList: each module has a row of
     * its own, so the offset within the module is the offset in the row.
     */
    private int getOffsetAt(int module, int offset)
    {
        return offset;
    }

    /** The palette's slot when the palette exists, else -1. */
    private int findPaletteSlot(int palette)
    {
        return palette >= 0 && palette < paletteCount ? palette : -1;
    }

    /** A new palette of colorCount colours for the image, all transparent. */
    private void createPalette(int image, int palette, int colorCount)
    {
        allocateImagePaletteData(imageCount);
        paletteData[image][palette] = new int[colorCount];
    }

    /** Builds the module images of the palettes first to last. */
    private void buildPaletteRange(int first, int last)
    {
        for (int palette = first; palette <= last; palette++)
        {
            buildModuleImages(palette, 0, -1, -1);
        }
    }
}
