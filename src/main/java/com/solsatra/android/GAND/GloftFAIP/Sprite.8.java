package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;

public class Sprite {
    private static boolean skipCharEnabled;
    private static char skipChar;
    private static int savedPalette;
    static int textWidth;
    static int textHeight;
    private static char[] charBuffer;
    private static boolean reorderEnabled;
    private static boolean paletteLocked;
    private static int[] colorTable;
    private static byte[] alphaTable;
    private static int[] pixelBuffer;
    private static int[] boundsBuffer;
    // transform remaps used when a module is flipped horizontally, flipped vertically or rotated
    private static final int[] flipXTransforms = {1, 0, 3, 2, 6, 7, 4, 5};
    private static final int[] flipYTransforms = {2, 3, 0, 1, 5, 4, 7, 6};
    private static final int[] rotateTransforms = {4, 5, 6, 7, 3, 2, 1, 0};
    private static int[] tempRect = new int[4];
    private static char ignoredChar = '|';
    private static final boolean debugFlag;
    static int textStart;
    static int textEnd;
    static int textLimit;
    private byte[] frameRects;
    private short[] frameRectsShort;
    private byte[] moduleData;
    byte[] spriteBytes;
    private byte[] frameData;
    private short[] frameModuleStart;
    private byte[] frameModuleIds;
    private short[] frameModuleIdsShort;
    private int[] paletteSlots;
    int loadedPaletteCount;
    private int[] currentPalettes;
    private int optionFlags;
    private int[] moduleCache;
    private int[] frameCache;
    private byte[] animData;
    private byte[] frameModuleFlags;
    private short[][] frameMapping;
    private int selectedIndex;
    byte[][] moduleBuffers;
    int spriteFlags;
    private int extraFlags;
    private short[][][] moduleConfigData;
    private int[][][] palettes;
    private byte[] pixelData;
    private int paletteCount;
    short[][] sharedShortTable;
    short sharedShortCount;
    int[][] sharedIntTable;
    int sharedIntCount;
    private byte[] extraData;
    int firstLineOffset;
    int secondaryOffset;
    private int textOffsetY;
    int moduleCount;
    private byte[] moduleFormats;
    private byte[] moduleFlags;
    private short[] moduleSizes;
    byte drawMode = 1;
    private int letterSpacing = 0;
    boolean underline = false;
    boolean bold = false;
    private int fontScale = -1;

    public void modifyPaletteAlpha(int frame, int setId, int alpha, boolean colorKey, boolean masked) {
        if (setId < 0) {
            GLLib.assertTrue(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (setId >= this.paletteCount) {
            GLLib.assertTrue(false, new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(setId).toString());
        }
        final int[] array = (int[])(Object)this.getPaletteData(frame, setId);
        if (this.palettes == null) {
            GLLib.assertTrue(false, "ModifyPaletteAlpha: This palette data is null!");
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

    public void applyPaletteFilter(final int bank, final int index, final ColorTransform transform) {
        final int[] array = (int[])(Object)this.getPaletteData(bank, index);
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFFFFFF) != 0xFF00FF && array[i] >> 24 != 0) {
                array[i] = GLLib.applyColorTransform(array[i], transform);
            }
        }
    }

    public void setPalette(final int bank, final int index, final int[] palette) {
        if (this.palettes == null) {
            GLLib.assertTrue(false, "SetPalette: Palette Array has not been initialized!");
        }
        if (index < 0) {
            GLLib.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(index).toString());
        }
        if (index >= this.palettes[bank].length) {
            GLLib.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(index).toString());
        }
        this.palettes[bank][index] = palette;
    }

    public void setDefaultPalette(final int index, final int[] palette) {
        this.setPalette(0, index, palette);
    }

    public void drawTransformed(final Graphics graphics, final int frame, final int module, final int x, final int y, final int flags) {
        final int index = this.frameModuleStart[frame] + module;
        int moduleId;
        if ((this.spriteFlags & 0x200000) != 0x0) {
            moduleId = (int)this.frameModuleIdsShort[index];
        }
        else {
            moduleId = (this.frameModuleIds[index] & 0xFF);
        }
        int moduleAdvance = this.getModuleAdvance(index);
        int moduleAdvanceAlt = this.getModuleAdvanceAlt(index);
        int transform = (this.frameModuleFlags[index] & 0xF);
        if ((flags & 0x1) != 0x0) {
            transform = flipXTransforms[transform & 7] | transform & ~7;
            moduleAdvance = -moduleAdvance;
        }
        if ((flags & 0x2) != 0x0) {
            transform = flipYTransforms[transform & 7] | transform & ~7;
            moduleAdvanceAlt = -moduleAdvanceAlt;
        }
        if ((flags & 0x4) != 0x0) {
            transform = rotateTransforms[transform & 7] | transform & ~7;
            if (!GLLib.isEffectEnabled(18) || GLLib.getFrameCounter() % GLLib.effectPeriod == 0) {
                final int swap = moduleAdvance;
                moduleAdvance = -moduleAdvanceAlt;
                moduleAdvanceAlt = swap;
            }
        }
        if (GLLib.isEffectEnabled(18) && !GLLib.isScaleBypassed()) {
            final int scaleX = GLLib.getScaleX();
            final int scaleY = GLLib.getScaleY();
            moduleAdvance = moduleAdvance * scaleX / 100;
            moduleAdvanceAlt = moduleAdvanceAlt * scaleY / 100;
        }
        this.drawLayer(graphics, moduleId, x + moduleAdvance, y + moduleAdvanceAlt, transform);
    }

    public void drawFrameColored(final Graphics graphics, final int module, final int x, final int y, final int flags, final int scaleX, final int scaleY, final boolean option) {
        GLLib.enableEffect(18, false);
        GLLib.setScaleX(scaleX);
        GLLib.setScaleY(scaleY);
        this.drawLayer(graphics, module, x, y, flags);
        GLLib.disableEffect(18, false);
    }

    public void drawFrameWithObject(final Graphics graphics, final int frame, final SpriteFrame spriteFrame, final int x, final int y, final int flags, final int anchorX, final int anchorY, final int option) {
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
                    y += this.textOffsetY * this.fontScale >> 8;
                }
                else {
                    y += this.textOffsetY;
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
                    if (Sprite.charBuffer == null) {
                        Sprite.charBuffer = new char[Math.max(1024, count)];
                    }
                    if (Sprite.charBuffer.length < count) {
                        Sprite.charBuffer = new char[count];
                    }
                    if (chars == null) {
                        text.getChars(index, end, Sprite.charBuffer, 2);
                        fromString = false;
                        text = null;
                        buffer = Sprite.charBuffer;
                    }
                    else {
                        GLLib.copyChars(chars, index, Sprite.charBuffer, 2, end - index);
                        buffer = Sprite.charBuffer;
                    }
                    Sprite.charBuffer[0] = '\u0001';
                    Sprite.charBuffer[1] = (char)this.currentPalettes[0];
                    Sprite.charBuffer[count - 2] = '\u0001';
                    Sprite.charBuffer[count - 1] = (char)this.currentPalettes[0];
                    index = 0;
                    GLLib.reorderChars(buffer, count, true, true);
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
                        else {
                            int palette = next & 0xFF;
                            if (!Sprite.paletteLocked) {
                                palette -= 48;
                                this.resetFrames(palette);
                            }
                        }
                        if (next != '\\') {
                            continue;
                        }
                        glyph = this.getCharIndex(next);
                    }
                    else {
                        if (c == Sprite.ignoredChar) {
                            continue;
                        }
                        if (c > ' ') {
                            if (Sprite.skipCharEnabled && c == Sprite.skipChar) {
                                continue;
                            }
                            glyph = this.getCharIndex(c);
                        }
                        else {
                            if (c == ' ') {
                                if (this.underline) {
                                    final int line = this.getCharIndex(95);
                                    this.drawLayer(graphics, line, x + (this.getScaledMaxWidth() - this.glyphWidth(line) >> 1), y, 0);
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
                                    this.resetFrames(palette);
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
                            glyph = fromString ? (int)source.charAt(index) : (int)buffer[index];
                        }
                    }
                    this.drawLayer(graphics, glyph, x, y, 0);
                    if (this.underline) {
                        final int line = this.getCharIndex(95);
                        this.drawLayer(graphics, line, x + (this.glyphWidth(glyph) - this.glyphWidth(line) >> 1), y, 0);
                    }
                    if (this.bold) {
                        ++x;
                        this.drawLayer(graphics, glyph, x, y, 0);
                    }
                    x = this.glyphWidth(glyph) + this.getScaledDepth() + x;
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
                y += getFrameOriginX(lines, line) - this.firstLineOffset;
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
            this.resetFrames(style & 0xFFF);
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
        if (sprite.sharedIntTable != null) {
            this.sharedIntTable = sprite.sharedIntTable;
            this.sharedIntCount = sprite.sharedIntCount;
        }
        else {
            this.sharedShortTable = sprite.sharedShortTable;
            this.sharedShortCount = sprite.sharedShortCount;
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
                    glyph = c;
                }
                else if (c > ' ') {
                    if (Sprite.skipCharEnabled && c == Sprite.skipChar) {
                        continue;
                    }
                    glyph = this.getCharIndex(c);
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
                    glyph = fromString ? (int)text.charAt(index) : (int)chars[index];
                }
                final int advanced = width + (this.glyphWidth(glyph) + this.getScaledDepth());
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
        this.moduleConfigData = (short[][][])null;
        if (!this.hasSpriteFlag(4194304)) {
            this.palettes = (int[][][])null;
        }
        this.moduleCache = null;
        this.frameCache = null;
        if (freeBuffers) {
            if (this.moduleBuffers != null) {
                for (int i = 0; i < this.moduleBuffers.length; i++) {
                    this.moduleBuffers[i] = null;
                }
                this.moduleBuffers = (byte[][])null;
            }
        }
        else {
            this.releaseUnmarkedModuleData(true);
        }
    }

    public void loadSprite(final byte[] data, final int offset) {
        this.load(data, offset, 16777215, 1, (SpriteFrame)null);
    }

    public void load(final byte[] data, final int offset, final int paletteMask, final int paletteMode, final SpriteFrame frame) {
        try {
            if (data == null) {
                GLLib.assertTrue(false, "Cant load sprite, file[] is null");
                return;
            }
            int pos = offset;
            // little-endian 16-bit version followed by 32-bit sprite flags
            final short version = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            if (version != 1503) {
                GLLib.assertTrue(false, new StringBuffer().append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(version)).append(")").toString());
            }
            this.spriteFlags = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
            pos += 4;
            validateSpriteFlags(this.spriteFlags);
            pos = this.loadAnims(this.loadAnimFrames(this.loadFrames(this.loadFrameModules(this.loadModules(pos, data), data), data), data), data);
            if (this.moduleCount <= 0) {
                return;
            }
            if ((this.spriteFlags & 0x1000000) != 0x0) {
                pos = this.loadPalettes(pos, data, paletteMask, paletteMode);
            }
            if (this.currentPalettes == null) {
                this.currentPalettes = new int[this.paletteSlots.length];
            }
            this.loadedPaletteCount = this.paletteCount;
            this.selectedIndex = -1;
            if ((this.extraFlags & 0x20000) != 0x0) {
                this.loadFrameMapping(pos, data);
            }
            else {
                this.frameMapping = new short[16][];
            }
            if ((this.spriteFlags & 0x1000) != 0x0) {
                // precompute frame rectangles as x, y, width, height
                final int frameCount = this.getFrameCount();
                if (frameCount > 0) {
                    if ((this.spriteFlags & 0x400) == 0x0 && (this.optionFlags & 0x4) == 0x0) {
                        this.frameRects = new byte[frameCount << 2];
                        int frameIndex = 0;
                        int rectIndex = 0;
                        while (frameIndex < frameCount) {
                            this.computeTransformedBounds(Sprite.tempRect, frameIndex, 0, 0, 0, false, true);
                            this.frameRects[rectIndex++] = (byte)Sprite.tempRect[0];
                            this.frameRects[rectIndex++] = (byte)Sprite.tempRect[1];
                            this.frameRects[rectIndex++] = (byte)(Sprite.tempRect[2] - Sprite.tempRect[0]);
                            this.frameRects[rectIndex++] = (byte)(Sprite.tempRect[3] - Sprite.tempRect[1]);
                            ++frameIndex;
                        }
                    }
                    else {
                        this.frameRectsShort = new short[frameCount << 2];
                        int frameIndex = 0;
                        int rectIndex = 0;
                        while (frameIndex < frameCount) {
                            this.computeTransformedBounds(Sprite.tempRect, frameIndex, 0, 0, 0, false, true);
                            this.frameRectsShort[rectIndex++] = (short)Sprite.tempRect[0];
                            this.frameRectsShort[rectIndex++] = (short)Sprite.tempRect[1];
                            this.frameRectsShort[rectIndex++] = (short)(Sprite.tempRect[2] - Sprite.tempRect[0]);
                            this.frameRectsShort[rectIndex++] = (short)(Sprite.tempRect[3] - Sprite.tempRect[1]);
                            ++frameIndex;
                        }
                    }
                }
            }
            else if ((this.optionFlags & 0x4) != 0x0) {
                GLLib.debugLog("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
                this.setAltPaletteMode(false);
            }
        }
        catch (Exception ex) {
            GLLib.assertTrue(false, new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(ex).toString());
        }
        if (Sprite.boundsBuffer != null) {
            this.setFrameBounds((int[])null, 0, 0, 0, 0);
        }
    }

    public void setFrameBounds(final int[] rect, final int module, final int x, final int y, final int flags) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x;
        rect[3] = y;
        if ((flags & 0x4) == 0x0) {
            rect[2] += this.getModuleX(module);
            rect[3] += this.getModuleY(module);
            return;
        }
        // rotated: width and height swap
        rect[2] += this.getModuleY(module);
        rect[3] += this.getModuleX(module);
    }
}
