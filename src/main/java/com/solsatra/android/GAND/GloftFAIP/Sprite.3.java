package com.solsatra.android.GAND.GloftFAIP;

/**
 * Pixel routines over packed ARGB int arrays, row-major with index x + y * width.
 */
public class Sprite {
    public static int clipX = 0;
    public static int clipY = 0;
    /**
     * While clipWidth and clipHeight stay 0, fillRect and blitARGB write nothing. The clip is
     * shared by every caller of these methods.
     */
    public static int clipWidth;

    public static int clipHeight;

    byte byteFlag = 1;

    public static void fillRect(int[] target, int targetWidth, int targetHeight, int alphaMode, int x, int y, int width, int height, int solidColor) {
        if (target == null) {
            GLLib.a(false, "FillRectARGB: Target is null!");
        }
        if (target.length < targetWidth * targetHeight) {
            GLLib.a(false, "FillRectARGB: Target array is smaller than the dimensions indicate!");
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
            GLLib.a(false, "BlitARGB: Target is null!");
        }
        if (source == null) {
            GLLib.a(false, "BlitARGB: Source is null!");
        }
        if (target == source) {
            GLLib.a(false, "BlitARGB: Target is same as Source!");
        }
        if (target.length < targetWidth * targetHeight) {
            GLLib.a(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
        }
        if (source.length < sourceWidth * sourceHeight) {
            GLLib.a(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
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
                } else if (alphaMode == 0) {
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
            GLLib.a(false, "CopyArea: Target is null!");
        }
        if (source == null) {
            GLLib.a(false, "CopyArea: Source is null!");
        }
        if (target == source) {
            GLLib.a(false, "CopyArea: Target is same as Source!");
        }
        if (target.length < width * height) {
            GLLib.a(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }
        if (source.length < sourceWidth * sourceHeight) {
            GLLib.a(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }
        // Only clipped against the source bounds; the clip rectangle is not used here.
        int startX = sourceX > 0 ? sourceX : 0;
        int endX = sourceX + width < sourceWidth ? sourceX + width : sourceWidth;
        int startY = sourceY > 0 ? sourceY : 0;
        int endY = sourceY + height < sourceHeight ? sourceY + height : sourceHeight;
        if (startX <= endX && startY <= endY) {
            // Shifts both start indices by the clipped columns and rows. For example, sourceX -3,
            // width 10 and sourceWidth 20 give 7 columns, read from source column 0 and written
            // from target column 3.
            int targetIdx = width - (endX - startX) + (height - (endY - startY)) * targetWidth - 1 + targetOffset;
            int sourceIdx = sourceX + width - (endX - startX) + (sourceY + height - (endY - startY)) * sourceWidth - 1;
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

    private boolean decodeBytes(int size, byte[] v, int version, int is_mid, int data_filled) {
        return decodeModule(size, v, version, is_mid, data_filled, true);
    }
}
