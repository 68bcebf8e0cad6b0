package com.solsatra.android.GAND.GloftFAIP;

// Sprite module decoding, cached frame checks and frame rendering.
public class Sprite {
    private static int[] tempIntBuffer;
    private static byte[] pixelBuffer;
    private short[] shortData;
    private byte[] colorTable;
    private int[] currentPalettes;
    private boolean flipHorizontal;
    boolean flipVertical;
    private int renderFlags;
    private short currentSRFormat;
    private int[] paletteMasks;
    private int[] cacheB;
    int imgFlags;
    private CachedImage[][] altCacheImages;
    private int[][] cachedHashes;
    private byte[][] frameData;
    byte byteFlag = 1;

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
        int[] dec = null;
        int p = pos;
        if (useInt) {
            // When imgFlags bit 16384 is set and renderFlags bit 16 is clear, palette 0 is tried
            // first. Otherwise, or when it yields nothing, the module's own palette is used.
            if ((imgFlags & 16384) != 0 && (renderFlags & 16) == 0) {
                dec = (int[]) getPaletteData(index, getPaletteAt(0));
            }
            if (dec == null) {
                dec = (int[]) getPaletteData(index, getPaletteAt(index));
            }
            // Int mode cannot map indices without palette data, so decoding stops here. Byte mode
            // never needs a palette.
            if (dec == null) return false;
        }
        int i_int = 0;
        byte i_byte = 0;
        if (currentSRFormat == 25840) {
            // I64RLE: masked low bits hold the color index, the rest the repeat count
            while (i < total) {
                int value = data[p++] & 0xFF;
                if (useInt) {
                    i_int = dec[paletteMasks[index] & value];
                } else {
                    i_byte = (byte) (paletteMasks[index] & value);
                }
                // The run length is stored above the index bits and writes count + 1 pixels. With
                // mask 0x3F and shift 6, byte 0xC5 gives index 5 repeated 4 times.
                int count = value >> cacheB[index];
                while (count >= 0) {
                    if (useInt) {
                        tempIntBuffer[i++] = i_int;
                    } else {
                        pixelBuffer[i++] = i_byte;
                    }
                    count--;
                }
            }
        } else if (currentSRFormat == 10225) {
            // I127RLE: values above 127 start a run of the next color index
            while (i < total) {
                int value = data[p++] & 0xFF;
                if (value > 127) {
                    int color = data[p++] & 0xFF;
                    if (useInt) {
                        i_int = dec[color];
                    } else {
                        i_byte = (byte) color;
                    }
                    // Header 0x83 repeats the next index 3 times. Header 128 consumes two bytes
                    // and writes nothing.
                    int count = value - 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = i_int;
                        } else {
                            pixelBuffer[i++] = i_byte;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[i++] = dec[value];
                } else {
                    pixelBuffer[i++] = (byte) value;
                }
            }
        } else if (currentSRFormat == 22258) {
            // I256RLE: a negative header starts raw indices, otherwise a repeated index
            int src = p - 1;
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
                                tempIntBuffer[dst] = dec[data[src] & 0xFF];
                            } else {
                                pixelBuffer[dst] = (byte) (data[src] & 0xFF);
                            }
                        } while (--count > 0);
                    } else {
                        src++;
                        if (useInt) {
                            i_int = dec[data[src] & 0xFF];
                        } else {
                            i_byte = (byte) (data[src] & 0xFF);
                        }
                        do {
                            dst++;
                            if (useInt) {
                                tempIntBuffer[dst] = i_int;
                            } else {
                                pixelBuffer[dst] = i_byte;
                            }
                        } while (--count > 0);
                    }
                } while (dst < last);
            }
        } else if (currentSRFormat == 5632) {
            // I16: two 4-bit indices per byte
            int count = ((total & 1) == 0 ? 0 : 2) + total >> 1;
            while (--count >= 0) {
                byte packed = data[p++];
                if (useInt) {
                    tempIntBuffer[i++] = dec[packed >> 4 & 0xF];
                    tempIntBuffer[i++] = dec[packed & 0xF];
                } else {
                    pixelBuffer[i++] = (byte) (packed >> 4 & 0xF);
                    pixelBuffer[i++] = (byte) (packed & 0xF);
                }
            }
        } else if (currentSRFormat == 1024) {
            // I4: four 2-bit indices per byte
            int count = ((total & 3) == 0 ? 0 : 4) + total >> 2;
            while (--count >= 0) {
                byte packed = data[p++];
                if (useInt) {
                    tempIntBuffer[i++] = dec[packed >> 6 & 3];
                    tempIntBuffer[i++] = dec[packed >> 4 & 3];
                    tempIntBuffer[i++] = dec[packed >> 2 & 3];
                    tempIntBuffer[i++] = dec[packed & 3];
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
                byte packed = data[p++];
                if (useInt) {
                    tempIntBuffer[i++] = dec[packed >> 7 & 1];
                    tempIntBuffer[i++] = dec[packed >> 6 & 1];
                    tempIntBuffer[i++] = dec[packed >> 5 & 1];
                    tempIntBuffer[i++] = dec[packed >> 4 & 1];
                    tempIntBuffer[i++] = dec[packed >> 3 & 1];
                    tempIntBuffer[i++] = dec[packed >> 2 & 1];
                    tempIntBuffer[i++] = dec[packed >> 1 & 1];
                    tempIntBuffer[i++] = dec[packed & 1];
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
                    tempIntBuffer[i] = dec[data[p] & 0xFF];
                } else {
                    pixelBuffer[i] = (byte) (data[p] & 0xFF);
                }
                i++;
                p++;
            }
        } else if (currentSRFormat == -23198) {
            // A256_I256: alpha byte followed by an index byte
            int remaining = total;
            while (--remaining >= 0) {
                if (useInt) {
                    // The stored alpha replaces whatever alpha the palette color carried; only its
                    // low 24 bits are kept.
                    int alpha = (data[p++] & 0xFF) << 24;
                    tempIntBuffer[i] = dec[data[p++] & 0xFF] & 0xFFFFFF | alpha;
                } else {
                    pixelBuffer[i] = (byte) (data[p] & 0xFF);
                    p++;
                }
                i++;
            }
        } else if (currentSRFormat == -22976) {
            // A256_I64RLE: I64RLE color data, then run-length alpha data
            while (i < total) {
                int value = data[p++] & 0xFF;
                if (useInt) {
                    i_int = dec[paletteMasks[index] & value];
                } else {
                    i_byte = (byte) (paletteMasks[index] & value);
                }
                int count = value >> cacheB[index];
                while (count >= 0) {
                    if (useInt) {
                        tempIntBuffer[i++] = i_int;
                    } else {
                        pixelBuffer[i++] = i_byte;
                    }
                    count--;
                }
            }
            // The alpha stream begins where the color stream ended, so p must not be reset between
            // the two passes. Only the top byte of each decoded color is replaced.
            int pixel = 0;
            while (pixel < total) {
                int value = data[p++] & 0xFF;
                // Any byte other than 254 is the alpha of a single pixel, so an alpha of 254 can
                // only be stored as a run. For example, 254, 10, 128 sets alpha 128 on the next 10
                // pixels.
                if (value == 254) {
                    // 254 marks an alpha run: count, then alpha
                    int count = data[p++] & 0xFF;
                    int alpha = data[p++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                            pixel++;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                    pixel++;
                }
            }
        } else if (currentSRFormat == -24281) {
            // A256_I127RLE: I127RLE color data, then run-length alpha data
            while (i < total) {
                int value = data[p++] & 0xFF;
                if (value > 127) {
                    int color = data[p++] & 0xFF;
                    if (useInt) {
                        i_int = dec[color];
                    } else {
                        i_byte = (byte) color;
                    }
                    int count = value - 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = i_int;
                        } else {
                            pixelBuffer[i++] = i_byte;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[i++] = dec[value];
                } else {
                    pixelBuffer[i++] = (byte) value;
                }
            }
            int pixel = 0;
            while (pixel < total) {
                int value = data[p++] & 0xFF;
                if (value == 254) {
                    int count = data[p++] & 0xFF;
                    int alpha = data[p++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                            pixel++;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                    pixel++;
                }
            }
        } else if (currentSRFormat == -23978) {
            // A256_I256RLE: headers above 127 start raw indices, others a repeated index
            while (i < total) {
                int count = data[p++] & 0xFF;
                // This is the opposite sign rule from I256RLE. Here a header of 128 or 0 consumes
                // its bytes but writes no pixel, because the loops test before writing.
                if (count > 127) {
                    count -= 128;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i] = dec[data[p] & 0xFF];
                        } else {
                            pixelBuffer[i] = (byte) (data[p] & 0xFF);
                        }
                        i++;
                        p++;
                        count--;
                    }
                } else {
                    if (useInt) {
                        i_int = dec[data[p] & 0xFF];
                    } else {
                        i_byte = (byte) (data[p] & 0xFF);
                    }
                    p++;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[i++] = i_int;
                        } else {
                            pixelBuffer[i++] = i_byte;
                        }
                        count--;
                    }
                }
            }
            int pixel = 0;
            while (pixel < total) {
                int value = data[p++] & 0xFF;
                if (value == 254) {
                    int count = data[p++] & 0xFF;
                    int alpha = data[p++] & 0xFF;
                    while (count > 0) {
                        if (useInt) {
                            tempIntBuffer[pixel] = alpha << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
                            pixel++;
                        }
                        count--;
                    }
                } else if (useInt) {
                    tempIntBuffer[pixel] = value << 24 | tempIntBuffer[pixel] & 0xFFFFFF;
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
    private boolean renderPlaceholder(a.a.b.s g, int frameIdx, int paletteIdx, int flags, int flip) {
        return false;
    }

    /**
     * Returns true whether the frame was drawn or skipped by clipFrameElement. The indexed data is
     * expanded with palette 0, and drawRgb is used only when renderIndexedFrame declines and
     * pixels exist. The row stride is GLLib.rgbWidth.
     */
    private boolean renderFrame(a.a.b.s g, int frameIdx, int x, int y, int w, int h, int palIdx) {
        if (!clipFrameElement(g, frameIdx, x, y, palIdx)) {
            int[] pal = GLLib.buildIndexedRgb(
                g,
                this.frameData[frameIdx],
                (int[]) getPaletteData(0, getPaletteAt(0)),
                x,
                y,
                w,
                h, palIdx,
                flipHorizontal,
                flipVertical,
                true);
            if (!renderIndexedFrame(g, frameIdx, x, y, pal, palIdx) && (pal != null)) {
                GLLib.drawRgb(g, pal, 0, GLLib.rgbWidth, x, y, GLLib.rgbWidth, GLLib.rgbHeight, GLLib.rgbMode, true, 0, -1, false);
            }
        }
        return true;
    }

    /**
     * Always reports that nothing was drawn.
     */
    private boolean renderRgbPlaceholder(a.a.b.s g, int frameIdx, int x, int y, int[] rgb, int palIdx) {
        return false;
    }

    // Draws either raw RGB data or an image, whichever one is given.
    private boolean renderFrameData(a.a.b.s g, int frameIdx, int[] rgb, CachedImage image, int x, int y, int w, int h, int palIdx) {
        boolean drawn;
        // A frame taken by clipFrameElement still counts as drawn.
        if (clipFrameElement(g, frameIdx, x, y, palIdx)) {
            drawn = true;
        } else {
            int[] pixels;
            // Exactly one source must be given. Both or neither returns false without drawing.
            if (rgb != null && image == null) {
                pixels = GLLib.buildRgb(g, rgb, x, y, w, h, palIdx, flipHorizontal, flipVertical, true);
            } else {
                if (image == null || rgb != null) {
                    return false;
                }
                pixels = GLLib.buildImageRgb(g, image, x, y, w, h, palIdx, flipHorizontal, flipVertical, true);
            }
            if (!renderIndexedFrame(g, frameIdx, x, y, pixels, palIdx) && pixels != null) {
                GLLib.drawRgb(g, pixels, 0, GLLib.rgbWidth, x, y, GLLib.rgbWidth, GLLib.rgbHeight, GLLib.rgbMode, true, 0, -1, false);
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
}
