/*
 * Draws lines, rectangles, arcs, triangles, text, pixel arrays and images onto an Android Canvas
 * through one shared Paint, which setupPaint switches between stroke and fill before each shape.
 * Colour, font style and translation are stored on the object and pushed into the Paint or Canvas
 * as they change, while anchor bit flags decide which edge or centre of an image or text lands on
 * the given point. setClip undoes the previous clip through a static save count shared by all
 * instances, while clipRect narrows the current clip. A canvas must be set, by the constructor or
 * setCanvas, before any drawing call. Images are flipped and turned either by canvas transforms
 * or, when hardwareTransform is false, by mirroring pixels in the source bitmap and rotating the
 * canvas.
 */
package app.canvas;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

public class Graphics {
	private char[] charBuffer;
	private GameFont style;
	/**
	 * When true, drawImageTransformed flips and turns images with canvas scale and rotate; when
	 * false it mirrors the source pixels and rotates the canvas instead.
	 */
	public static boolean hardwareTransform = true;
	public Canvas canvas;
	private Paint paint;
	private int selectedIndex = -1;
	/**
	 * Running sum of every nonzero translate call; the canvas matrix carries the same offset.
	 */
	private int translateX = 0;
	private int translateY = 0;
	/**
	 * Clip rectangle as last set by setClip or read back by clipRect; setCanvas resets the width
	 * and height to the canvas size but leaves x and y.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Current colour as 0xRRGGBB without alpha; the Paint always receives it with alpha forced to
	 * 0xFF.
	 */
	private int color;
	private RectF rectBuffer;
	/**
	 * Reused by fillTriangle, which resets it on each call.
	 */
	private Path path;
	/**
	 * Static, so shared by every instance: the save count from the last setClip, with -1 meaning
	 * no clip save has been made yet.
	 */
	private static int clipSaveCount = -1;

	/**
	 * Leaves canvas null, so setCanvas must be called before drawing.
	 */
	public Graphics() {
		this.init();
	}

	public Graphics(Canvas canvas) {
		this.setCanvas(canvas);
		this.init();
	}

	/**
	 * Dither off and a stroke width of 1 with square caps make one-pixel lines cover whole pixels;
	 * the style is fetched here but only written into the Paint by setStyle.
	 */
	private void init() {
		this.paint = new Paint();
		this.paint.setDither(false);
		this.paint.setStrokeWidth(1.0f);
		this.paint.setStrokeCap(Paint.Cap.SQUARE);
		this.style = GameFont.getInstance();
		this.charBuffer = new char[1];
		this.rectBuffer = new RectF();
		this.path = new Path();
	}

	// Mirrors every row of a width-by-height pixel block horizontally.
	private static int[] mirrorPixels(final int[] pixels, final int width, final int height) {
		// width is the row width and height is the row count, so pixels must hold at least width * height values.
		// For example, a row [a, b, c] becomes [c, b, a].
		final int[] mirrored = new int[pixels.length];
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				// Index width - j - 1 reads from the far end of the row: with width 3, j = 0 takes
				// column 2.
				mirrored[i * width + j] = pixels[i * width + width - j - 1];
			}
		}
		return mirrored;
	}

	// Mode 1 strokes, anything else fills.
	private Paint setupPaint(final int mode) {
		// Returns the shared Paint, not a copy, so the style set here stays in force for later
		// callers; anti-aliasing is switched on for every shape.
		final Paint paint = this.paint;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (mode == 1) {
			paint.setStyle(Paint.Style.STROKE);
		}
		return paint;
	}

	public GameFont getStyle() {
		return this.style;
	}

	public int getTranslateX() {
		return this.translateX;
	}

	public int getTranslateY() {
		return this.translateY;
	}

	public int getClipHeight() {
		return this.clipHeight;
	}

	public int getClipWidth() {
		return this.clipWidth;
	}

	public int getClipX() {
		return this.clipX;
	}

	public int getClipY() {
		return this.clipY;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		// A zero-length line is drawn as a one-pixel fill instead of a stroke.
		if (x1 == x2 && y1 == y2) {
			this.fillRect(x1, y1, 1, 1);
			return;
		}
		final Paint setupPaint = this.setupPaint(1);
		// Swap the end points so the line is always drawn in the same direction.
		if (y1 <= y2) {
			final int swapY = y2;
			y2 = y1;
			y1 = swapY;
			final int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		// After the swap y2 <= y1, so the stroke always runs from the smaller y to the larger; (0,
		// 5) to (3, 2) is drawn from (3, 2). The half-pixel offset centres a width-1 stroke on a
		// pixel row instead of straddling two.
		this.canvas.drawLine(x2 + 0.5f, y2 + 0.5f, x1 + 0.5f, y1 + 0.5f, setupPaint);
	}

	public void drawFrame(int x, int y, int width, final int height) {
		// The OR is non-negative only when both sizes are, so a negative size draws nothing; width
		// 0 with height 4 falls back to a vertical line from y to y + 4.
		if ((width | height) >= 0) {
			if ((width | height) == 0x0) {
				this.fillRect(x, y, 1, 1);
			} else if (width == 0) {
				this.drawLine(x, y, x, y + height);
			} else if (height == 0) {
				this.drawLine(x, y, x + width, y);
			} else {
				// With the stroke centred at x + 0.5 and x + width + 0.5, a width of 4 covers 5
				// pixel columns, one more than fillRect.
				this.canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, this.setupPaint(1));
			}
		}
	}

	public void fillRect(final int x, final int y, final int width, final int height) {
		// The fill ends at x + width exclusive; sizes are not checked before Canvas.drawRect.
		this.canvas.drawRect(x, y, x + width, y + height, this.setupPaint(0));
	}

	public void setClip(int x, int y, int width, int height) {
		// A negative origin moves to 0 and the size shrinks by the same amount: x = -3 with width
		// 10 gives x = 0 and width 7.
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		try {
			this.clipX = x;
			this.clipY = y;
			this.clipWidth = width;
			this.clipHeight = height;
			final Matrix matrix = this.canvas.getMatrix();
			try {
				// Restoring to the previous save first keeps setClip from stacking clips, so each
				// call replaces the last. The restore also pops the matrix, so the matrix held
				// before it is set back, which keeps translations made since that save.
				if (Graphics.clipSaveCount > 0) {
					this.canvas.restoreToCount(Graphics.clipSaveCount);
				}
			} catch (Exception ex) {
			}
			Graphics.clipSaveCount = this.canvas.save();
			this.canvas.setMatrix(matrix);
			// From API 28 clipRect does not accept Region.Op.REPLACE, so the plain intersecting
			// form is used, which acts as a replace once the restore above has dropped the earlier
			// clip.
			if (Build.VERSION.SDK_INT >= 28) {
				this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight);
			} else {
				this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight, Region.Op.REPLACE);
			}
		} catch (Exception ex2) {
			ex2.getMessage();
		}
	}

	public void clipRect(final int x, final int y, final int width, final int height) {
		int w = width;
		int h = height;
		// The OR is negative when either size is negative. In that case the clip collapses to an
		// empty rectangle at (x, y).
		if ((width | height) < 0) {
			h = (w = 0);
		}
		// Intersects with the current clip, then reads the resulting bounds back: clip 0,0 to
		// 100,100 narrowed by 50,50 to 150,150 gives clipX 50 and clipWidth 50.
		this.canvas.clipRect((float) x, (float) y, (float) (x + w), (float) (y + h));
		this.clipX = this.canvas.getClipBounds().left;
		this.clipY = this.canvas.getClipBounds().top;
		this.clipWidth = this.canvas.getClipBounds().right - this.clipX;
		this.clipHeight = this.canvas.getClipBounds().bottom - this.clipY;
	}

	public void setStyle(GameFont style) {
		// A null style falls back to the shared GameFont instance, so style is never null;
		// applyStyle then writes the font settings into the shared Paint.
		if (style == null) {
			style = GameFont.getInstance();
		}
		this.style = style;
		style.applyStyle(this.paint);
	}

	public void drawImage(final Image image, int x, int y, final int anchor) {
		final Paint setupPaint = this.setupPaint(0);
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Anchor bits shift the top-left corner: 8 by the full width, 0x20 by the full height, 2
		// by half the height, 1 by half the width; a 40x20 image at (100, 50) with anchor 1 | 2 is
		// drawn at (80, 40).
		if ((anchor & 0x8) != 0x0) {
			x -= width;
		}
		if ((anchor & 0x20) != 0x0) {
			y -= height;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= height >> 1;
		}
		if ((anchor & 0x1) != 0x0) {
			x -= width >> 1;
		}
		this.canvas.drawBitmap(image.mBitmap, x, y, setupPaint);
	}

	public void drawImageTransformed(final Image image, final int xSrc, final int ySrc, final int width, final int height, final int transform, int xDest, int yDest, final int anchor) {
		// Non-positive sizes draw nothing. Transform 1 flips vertically, 2 flips horizontally, 3
		// turns half-way, and 4 to 7 are quarter turns, 4 and 7 also mirrored.
		if (width > 0 && height > 0) {
			if (Graphics.hardwareTransform) {
				// This save is undone by the matching restore after drawing, so the flip or turn
				// touches only this image.
				if (transform != 0) {
					this.canvas.save();
				}
				// Transforms above 3 swap width and height for anchoring.
				if (transform > 3) {
					if ((anchor & 0x1) != 0x0) {
						// For transform 5 with a region 30 wide and 10 high, anchor 1 shifts xDest
						// by 5, half the height, because the turned image is 10 wide.
						xDest -= height >> 1;
					} else if ((anchor & 0x8) != 0x0) {
						xDest -= height;
					}
					if ((anchor & 0x2) != 0x0) {
						yDest -= width >> 1;
					} else if ((anchor & 0x20) != 0x0) {
						yDest -= width;
					}
				} else {
					if ((anchor & 0x1) != 0x0) {
						xDest -= width >> 1;
					} else if ((anchor & 0x8) != 0x0) {
						xDest -= width;
					}
					if ((anchor & 0x2) != 0x0) {
						yDest -= height >> 1;
					} else if ((anchor & 0x20) != 0x0) {
						yDest -= height;
					}
				}
				// Each case flips or turns the canvas about a point on the anchored box and moves
				// xDest, yDest to the point that the transform maps onto the box's top-left, so
				// the bitmap drawn there lands inside the box.
				switch (transform) {
				case 0:
					break;
				case 1:
					this.canvas.scale(1.0f, -1.0f, xDest, yDest + height);
					yDest += height;
					break;
				case 2:
					this.canvas.scale(-1.0f, 1.0f, xDest + width, yDest);
					xDest += width;
					break;
				case 3:
					this.canvas.rotate(180.0f, xDest + width, yDest + height);
					yDest += height;
					xDest += width;
					break;
				case 4:
					this.canvas.rotate(-90.0f, xDest, yDest);
					this.canvas.scale(-1.0f, 1.0f, xDest, yDest);
					break;
				case 5:
					this.canvas.rotate(90.0f, (float) xDest + height, (float) yDest);
					xDest += height;
					break;
				case 6:
					this.canvas.rotate(-90.0f, (float) xDest, (float) yDest + width);
					yDest += width;
					break;
				case 7:
					this.canvas.rotate(90.0f, xDest + height, yDest + width);
					this.canvas.scale(-1.0f, 1.0f, xDest + height, yDest + width);
					yDest += width;
					xDest += height;
					break;
				}
				// A region smaller than the image is drawn by clipping to a width-by-height box
				// and offsetting the whole bitmap by -xSrc, -ySrc, so the region's corner lands at
				// xDest, yDest.
				if (width == image.width && height == image.height) {
					this.canvas.drawBitmap(image.mBitmap, xDest, yDest, null);
				} else {
					this.canvas.save();
					if (Build.VERSION.SDK_INT >= 28) {
						this.canvas.clipRect(xDest, yDest, width + xDest, height + yDest);
					} else {
						this.canvas.clipRect(xDest, yDest, width + xDest, height + yDest, Region.Op.INTERSECT);
					}
					this.canvas.drawBitmap(image.mBitmap, xDest - xSrc, yDest - ySrc, null);
					this.canvas.restore();
				}
				if (transform != 0) {
					this.canvas.restore();
				}
			} else {
				// Anchoring here uses width and height as given, for every transform.
				if ((anchor & 0x8) != 0x0) {
					xDest -= width;
				}
				if ((anchor & 0x20) != 0x0) {
					yDest -= height;
				}
				if ((anchor & 0x2) != 0x0) {
					yDest -= height >> 1;
				}
				if ((anchor & 0x1) != 0x0) {
					xDest -= width >> 1;
				}
				if (transform != 0) {
					this.canvas.save();
				}
				final Paint setupPaint = this.setupPaint(0);
				int[] pixels = null;
				boolean mirrored = false;
				// Matched by the restore after drawBitmap, which undoes the rotate of the switch
				// below.
				this.canvas.save();
				// Mirrored transforms flip the pixels in place and restore them after drawing.
				if (transform == 2 || transform == 1 || transform == 4 || transform == 7) {
					// Pixels are read from the width by height source region at xSrc, ySrc. setPixels needs a
					// mutable bitmap, so an immutable one is replaced on the image by a mutable
					// copy.
					pixels = new int[width * height];
					image.mBitmap.getPixels(pixels, 0, width, xSrc, ySrc, width, height);
					if (!image.isMutable()) {
						image.mBitmap = image.mBitmap.copy(image.mBitmap.getConfig(), true);
					}
					// The unmirrored pixels stay in the pixels array so they can be written back
					// once the draw is done.
					image.mBitmap.setPixels(mirrorPixels(pixels, width, height), 0, width, xSrc, ySrc, width, height);
					mirrored = true;
				}
				final Rect rect;
				final Rect target;
				switch (transform) {
				case 0: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest, yDest, xDest + width, yDest + height);
					break;
				}
				case 1: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					// The mirror plus a 180 degree turn about (xDest, yDest + height) gives a
					// vertical flip: with xDest 10, yDest 0, width 4, height 3 the target 6..10 by
					// 3..6 turns onto 10..14 by 0..3.
					target = new Rect(xDest - width, yDest + height, xDest + width - width, yDest + height + height);
					this.canvas.rotate(180.0f, xDest, yDest + height);
					break;
				}
				case 2: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest, yDest, xDest + width, yDest + height);
					break;
				}
				case 3: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest - width, yDest + height, xDest, yDest + height + height);
					this.canvas.rotate(180.0f, xDest, yDest + height);
					break;
				}
				case 4: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest - width, yDest, xDest + width - width, yDest + height);
					this.canvas.rotate(-90.0f, xDest, yDest);
					break;
				}
				case 5: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest - height, yDest, xDest + width - height, yDest + height);
					this.canvas.rotate(90.0f, xDest, yDest + height);
					break;
				}
				case 6: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest - width, yDest, xDest + width - width, yDest + height);
					this.canvas.rotate(-90.0f, xDest, yDest);
					break;
				}
				case 7: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest - height, yDest, xDest + width - height, yDest + height);
					this.canvas.rotate(90.0f, xDest, yDest + height);
					break;
				}
				default: {
					rect = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
					target = new Rect(xDest, yDest, xDest + width, yDest + height);
					break;
				}
				}
				// Source and target rectangles have equal sizes in every case, so the bitmap is
				// not scaled.
				this.canvas.drawBitmap(image.mBitmap, rect, target, setupPaint);
				if (mirrored) {
					// Restores the original pixels so later draws see the image unflipped.
					image.mBitmap.setPixels(pixels, 0, width, xSrc, ySrc, width, height);
				}
				this.canvas.restore();
				if (transform != 0) {
					this.canvas.restore();
				}
			}
		}
	}

	public void drawTextAligned(final String text, final int offset, final int length, int x, int y, final int anchor) {
		final Paint setupPaint = this.setupPaint(0);
		int align = anchor;
		// Missing bits get defaults: no vertical bit among 0x10, 0x20 and 2 adds 0x10, and no
		// horizontal bit among 4, 1 and 8 adds 4, so anchor 0 acts as 0x10 | 4.
		if ((anchor & 0x10) == 0x0 && (anchor & 0x20) == 0x0 && (anchor & 0x2) == 0x0) {
			align = (anchor | 0x10);
		}
		if ((align & 0x4) == 0x0 && (align & 0x1) == 0x0 && (align & 0x8) == 0x0) {
			align |= 0x4;
		}
		// The alignment is set on the shared Paint and stays there for later text.
		if ((align & 0x4) != 0x0) {
			this.paint.setTextAlign(Paint.Align.LEFT);
		} else if ((align & 0x8) != 0x0) {
			this.paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((align & 0x1) != 0x0) {
			this.paint.setTextAlign(Paint.Align.CENTER);
		}
		if ((align & 0x10) != 0x0) {
			// ascent() is negative, so subtracting it moves the baseline down: ascent -12 with y =
			// 20 puts the baseline at 32, truncated to int. Bit 2 moves half as far; bit 0x20
			// leaves y as the baseline.
			y -= this.paint.ascent();
		} else if ((align & 0x2) != 0x0) {
			y -= this.paint.ascent() / 2.0f;
		}
		this.canvas.drawText(text, offset, length, x, y, setupPaint);
	}

	public void drawRGB(final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
		final Paint setupPaint = this.setupPaint(0);
		// A scan length shorter than a row, in either direction, draws nothing.
		if (Math.abs(scanlength) < width) {
			final String message = "DRAWRGB ERROR: " + offset + " " + scanlength + " " + x + " " + y + " " + width + " " + height + " " + processAlpha;
		} else {
			// Reads width values per row from offset, stepping scanlength between rows;
			// processAlpha tells the canvas whether to honour the alpha byte.
			this.canvas.drawBitmap(rgb, offset, scanlength, x, y, width, height, processAlpha, setupPaint);
		}
	}

	public void setColorRGB(final int red, final int green, final int blue) {
		// The OR shifted right by 8 is nonzero when any component lies outside 0 to 255, negatives
		// included, so (256, 0, 0) throws.
		if ((red | green | blue) >> 8 != 0x0) {
			throw new IllegalArgumentException();
		}
		// Packs to 0xRRGGBB: (0x12, 0x34, 0x56) gives 0x123456, painted as opaque 0xFF123456.
		this.color = red << 16 | green << 8 | blue;
		this.paint.setColor(this.color | 0xFF000000);
	}

	public void setCanvas(final Canvas canvas) {
		// Clip width and height reset to the full canvas; clipX, clipY and the canvas clip itself
		// are left unchanged.
		this.canvas = canvas;
		this.clipWidth = canvas.getWidth();
		this.clipHeight = canvas.getHeight();
		this.canvasWidth = canvas.getWidth();
		this.canvasHeight = canvas.getHeight();
	}

	public void drawString(final String s, final int x, final int y, final int anchor) {
		this.drawTextAligned(s, 0, s.length(), x, y, anchor);
	}

	public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		// Canvas angles run clockwise, so the sweep is negated. The start is mirrored as 360 -
		// start, so 90 becomes 270. fillArc converts both the same way.
		this.canvas.drawArc(new RectF(x, y, x + width, y + height), 360 - startAngle, -arcAngle, false, this.setupPaint(1));
	}

	public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		// Same angle conversion as drawArc; useCenter true closes the fill as a pie slice to the
		// oval's centre.
		this.canvas.drawArc(new RectF(x, y, x + width, y + height), 360 - startAngle, -arcAngle, true, this.setupPaint(0));
	}

	public int getColor() {
		// The colour without alpha, as stored by setColor or setColorRGB.
		return this.color;
	}

	public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		final Path path = this.path;
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		// A filled path is closed implicitly from the third point back to the first, so no close
		// call is needed.
		this.canvas.drawPath(path, this.setupPaint(0));
	}

	public int passThrough(final int color) {
		return color;
	}

	public void setColor(final int rgb) {
		// Alpha bits of rgb are dropped: 0x80FF0000 stores 0xFF0000 and paints it opaque.
		this.color = (0xFFFFFF & rgb);
		this.paint.setColor(this.color | 0xFF000000);
	}

	public void translate(int x, int y) {
		// A zero move is skipped; otherwise the offset goes into both the stored totals and the
		// canvas matrix, so later calls are shifted without changing their coordinates.
		if ((x | y) != 0x0) {
			this.translateX += x;
			this.translateY += y;
			this.canvas.translate(x, y);
		}
	}
}
