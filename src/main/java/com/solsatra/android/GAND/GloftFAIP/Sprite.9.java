package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;

public class Sprite {

    int flags;
    int cellCount;
    int scaledHeight;
    int frameCount;
    short cellDefault;
    short[][] cellIds;
    int[][] cellIndexes;

    private int activePalette;
    private int paletteCount;
    private short[] frameIndices;
    private short[] colorOffsets;
    private short[] colorIds;
    private byte[] colorTable;
    private short[] extraShorts;
    private short[] frameDataShort;
    private short[] frameDataR;
    private short[] frameDataT;
    private short[] frameDataU;
    private byte[] frameAlphas;
    private short[] frameFlagsShort;

    private byte[] animationData;
    private short[] auxIds;
    private byte[] auxFlags;
    private byte[] auxData;

    private byte[] byteData;
    private short[] frameBoxesShort;
    private byte[] frameFlags;
    private short[] frameIndexShort;
    private short[] frameBoundaries;
    private byte[] typeLayers;
    private byte[] frameDataByteA;
    private byte[] frameDataByteB;
    private byte[] bytesV;
    private byte[] bytesZ;

    private byte[] charWidthBytes;
    private short[] frameShortsY;
    private byte[] paletteBytesB;
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    private byte[] maskBytes;

    private static boolean hasKeyColor;
    byte[] rawBytes;
    private int[] currentPalettes;
    private int renderFlags;

    /** Cache de SpriteFrame por [palette][frame] */
    private SpriteFrame[][] cacheImages;
    /** Cache de int[] RGB por [palette][frame] */
    private int[][][] extraOffsets;

    private static int[] frameBox = new int[4];
    private static final boolean debugFlag;
    private static char delimiter = '|';

    /** Indica se o último frame rasterizado tem pixels transparentes */
    private static boolean hasBackground;
    private static boolean clipEnabled = false;
    private static boolean cacheEnabled;
    byte[][] frameByteRowsList;

    private short[] chunkFlipX;
    private short[] chunkFlipY;
    private short[][] chunkIds;
    private short[][] chunkOffsets;
    private byte[][] chunkFlags;

    private byte[] childAttrs;

    private byte[][] frameByteRowsB;
    private int[][][] frameAuxCache;
    private static int[] extraOffsets2;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int boundsMode;

    byte defaultLevel = 1;
    boolean scrollLocked = false;
    boolean bold = false;
    private static short[] wrapBuffer;
    private static char[] charBuffer2;
    private static int[] tempIntBuffer;
    private static byte[] pixelBuffer;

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

    public void computeTransformedBounds(int[] outBounds, int sequence, int x, int y, int transform, boolean useAlt, boolean forceFallback)
    {
        // Without module data for this frame, or when asked, the box is measured by drawing it;
        // otherwise it comes from the stored frame box.
        if (forceFallback || getModuleFrameCount(sequence) <= 0)
        {
            // Sem metadata: mede desenhando o frame em modo de limites
            boundsMinX = boundsMinY = Integer.MAX_VALUE;
            boundsMaxX = boundsMaxY = Integer.MIN_VALUE;
            boundsMode = 1;
            drawLayer(null, sequence, x, y, transform);
            boundsMode = 0;
        } else {
            // Modo normal usando metadata do frame
            int px = getFrameFieldC0(sequence);
            int py = getFrameFieldC1(sequence);
            int frameWidth = getFrameFieldC2(sequence);
            int frameHeight = getFrameFieldC3(sequence);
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
            if (GLLib.isFeatureEnabled(18))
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
        GLLib.debugAssert(false, "ASprite.SetFrameMappingData: you should enable sprite_useFrameMapping for using this functionality.");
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
            int m_Index = data[pos++];
            short numFrames = data[pos++];
            short[] buffer = new short[2 + (2 * numFrames)];
            buffer[0] = cellIds[m_Index][0];
            buffer[1] = cellIds[m_Index][1];
            for(int i = 0; i < numFrames; i++){
                buffer[2 + (2 * i)] = data[pos++];
                buffer[2 + (2 * i) + 1] = data[pos++];
            }
            cellIds[m_Index] = buffer;
        }
        initSequences();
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
        int frameW = getFrameFieldC2(frame);
        int frameH = getFrameFieldC3(frame);
        int offX = getFrameFieldC0(frame);
        int offY = getFrameFieldC1(frame);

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

        if(GLLib.isFeatureEnabled(18))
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
        SpriteFrame renderBuf = SpriteFrame.createImage(bufferW, bufferH);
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
        int magenta = GLLib.mapColor(0xFF00FF);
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
            GLLib.debugAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
        int pos = 0;
        // Packed line format: palette in the low 12 bits, 4096 for bold, 8192 for the underline
        // flag. Palette 3 with bold gives 4099.
        int pendingBreak = ((curBold ? 4096 : 0) & -4096) | (curPalette & 4095) | (curScroll ? 8192 : 0);
        while(pos < length)
        {
            char ch = text.charAt(pos);
            int charWidth = hasCharacter(ch) ? indexOfChar(ch) : getCharOffset(getCharIndex(ch));
            int charHeight = hasCharacter(ch) ? findCharValue(ch) : getCount(getCharIndex(ch));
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
                        GLLib.debugAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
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
                            GLLib.debugAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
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
                        GLLib.debugAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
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
        // Slot 0 receives the used slot count divided by getFrameStride(), read as the number of
        // lines.
        wrapBuffer[0] = (short)((short)(writePos + 1) / getFrameStride());
        return wrapBuffer;
    }

    /** Limpa o cache de todos os frames da paleta dada. */
    public void clearFrameLayers(int pal)
    {
        // A palette outside 0..paletteCount-1 is ignored, and frames are cleared from last to
        // first.
        if(pal >= 0 && pal < paletteCount) {
          int layer = frameCount;
          while(--layer >= 0)
          {
              clearCacheEntry(pal, layer);
          }
      }
    }

    // GETTERS 

    public final int getFrameOffsetX(int frame, int index)
    {
        // colorOffsets[frame] is where the frame's module list starts; index counts from there.
        int offset = colorOffsets[frame] + index;
        return getModuleAdvance(offset);
    }

    public int getPaletteEntry(int sequence, int packedIdx, int subIdx)
    {
        return ((int[])getPaletteData(0, packedIdx))[subIdx];
    }

    public void release()
    {
        animationData = null;
        auxIds = null;
        auxFlags = null;
        colorIds = null;
        frameIndices = null;
        byteData = null;
        frameBoxesShort = null;
        frameAlphas = null;
        frameFlagsShort = null;
        frameFlags = null;
        frameIndexShort = null;
        frameBoundaries = null;
        frameDataByteA = null;
        frameDataByteB = null;
        frameDataShort = null;
        colorOffsets = null;
        auxData = null;
        extraShorts = null;
        frameDataR = null;
        frameDataT = null;
        frameDataU = null;
        bytesZ = null;
        if(chunkIds != null)
        {
            for(int i = 0; i < chunkIds.length; i++)
            {
                chunkIds[i] = null;
            }
            chunkIds = null;
        }
        if(chunkFlags != null)
        {
            for(int j = 0; j < chunkFlags.length; j++)
            {
                chunkFlags[j] = null;
            }
            chunkFlags = null;
        }
        if(chunkOffsets != null)
        {
            for(int k = 0; k < chunkOffsets.length; k++)
            {
                chunkOffsets[k] = null;
            }
            chunkOffsets = null;
        }
        if(frameByteRowsB != null)
        {
            for(int l = 0; l < frameByteRowsB.length; l++)
            {
                frameByteRowsB[l] = null;
            }
            frameByteRowsB = null;
        }
        if(frameAuxCache != null)
        {
            for(int i1 = 0; i1 < frameAuxCache.length; i1++)
            {
                frameAuxCache[i1] = null;
            }
            frameAuxCache = null;
        }
        clearCacheImages();
    }

    /**
     *   Regenera a imagem em cache do frame idx com a paleta pal.
     */
    public void refreshFrame(int pal, int idx, boolean noRGBUpdate)
    {
        // The palette reported by getPaletteAt is saved, pal is used for decoding, and the saved
        // one is restored afterwards. The cached image is replaced only when decodeBytes reports
        // success.
        if(hasExtraData())
        {
            int reqIdx = getPaletteAt(idx);
            SpriteFrame image = cacheImages[pal][idx];
            int frameX = getRectX(idx);
            int frameY = getRectY(idx);
            setCurrentPalette(idx, pal);
            // Without per-frame rows, the shared childAttrs bytes are decoded for every frame.
            byte[] data = frameByteRowsList == null ? childAttrs : frameByteRowsList[idx];
            if(data != null)
            {
                if(decodeBytes(idx, data, 0, frameX, frameY))
                {
                    cacheImages[pal][idx] = SpriteFrame.createRGBImage(tempIntBuffer, frameX, frameY, true);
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
            frameBox[0] = byteData[frame << 2];
            frameBox[1] = byteData[(frame << 2) + 1];
            frameBox[2] = (byteData[(frame << 2) + 2] & 0xFF) + frameBox[0];
            frameBox[3] = (byteData[(frame << 2) + 3] & 0xFF) + frameBox[1];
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
        GLLib.debugMessage("SetUseCacheRGB: You need to enable sprite_useManualCacheRGBArrays to use this functionality!");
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
            int m_Index = data[pos++];
            int numFrames = data[pos++];
            int[] buffer = new int[2 + (2 * numFrames)];
            buffer[0] = cellIndexes[m_Index][0];
            buffer[1] = cellIndexes[m_Index][1];
            for(int i = 0; i < numFrames; i++){
                buffer[2 + (2 * i)] = data[pos++];
                buffer[2 + (2 * i) + 1] = data[pos++];
            }
            cellIndexes[m_Index] = buffer;
        }
        initSequences();
    }

    /** Caixa do módulo de índice module dentro do frame, já com o offset e a transformação. */
    public void getTransformedBounds(int[] outBounds, int frame, int module, int x, int y, int transform)
    {
        // The module offset gets the same flips as the frame, and rotation maps (px, py) to (-py,
        // px): 5, 3 becomes -3, 5.
        int flag = getPixelFlipped(frame, module, transform);
        int frameIdx = getModulePixel(frame, module);
        int px = getFrameOffsetX(frame, module);
        int py = getFrameOffsetY(frame, module);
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
        // The combined flag from getPixelFlipped replaces transform for the module's own box.
        computeTransformedBounds(outBounds, frameIdx, x + offX, y + py, flag, false, false);
    }

    public int getSequenceCount()
    {
        return activePalette;
    }

    public final int getFrameOffsetY(int frame, int index)
    {
        int offset = colorOffsets[frame] + index;
        return getModuleAdvanceAlt(offset);
    }

    public void allocFrameInts(int palId, int sequence, int size) {
        // frameAuxCache and its row for palId must already exist; any array already there is
        // replaced.
        frameAuxCache[palId][sequence] = new int[size];
    }

}
