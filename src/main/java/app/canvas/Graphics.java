package app.canvas;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

/**
 * Every draw call reuses one Paint, so state set on it, such as the text alignment chosen in
 * drawTextAligned, stays in effect for later calls until changed.
 */
public class Graphics {
	private char[] charBuffer;
	private GameFont style;
	public static boolean hardwareTransform = true;
	public Canvas canvas;
	private Paint paint;
	private int selectedIndex = -1;
	private int translateX = 0;
	private int translateY = 0;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int canvasWidth;
	private int canvasHeight;
	private int color;
	private RectF rectBuffer;
	private Path path;
	/**
	 * This is static, so the save count recorded by one instance is the one the next setClip on
	 * any instance restores to.
	 */
	private static int clipSaveCount = -1;

	public Graphics() {
		this.init();
	}

	public Graphics(Canvas canvas) {
		this.setCanvas(canvas);
		this.init();
	}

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

	// Mirrors every row of an n-by-n2 pixel block horizontally.
	private static int[] mirrorPixels(final int[] array, final int n, final int n2) {
		// n is the row width and n2 is the row count, so array must hold at least n * n2 values.
		// For example, a row [a, b, c] becomes [c, b, a].
		final int[] array2 = new int[array.length];
		for (int i = 0; i < n2; ++i) {
			for (int j = 0; j < n; ++j) {
				array2[i * n + j] = array[i * n + n - j - 1];
			}
		}
		return array2;
	}

	// Mode 1 strokes, anything else fills.
	private Paint setupPaint(final int n) {
		// Style is reset on every call, and anti-aliasing is switched on for all drawing.
		final Paint paint = this.paint;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (n == 1) {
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

	public void drawLine(int n, int n2, int n3, int n4) {
		// A zero-length line is drawn as a 1x1 fill.
		if (n == n3 && n2 == n4) {
			this.fillRect(n, n2, 1, 1);
			return;
		}
		final Paint setupPaint = this.setupPaint(1);
		// Swap the end points so the line is always drawn in the same direction.
		if (n2 <= n4) {
			final int n5 = n4;
			n4 = n2;
			n2 = n5;
			final int n6 = n3;
			n3 = n;
			n = n6;
		}
		// Adding 0.5 puts both end points on pixel centres, so the stroke covers whole pixels.
		this.canvas.drawLine(n3 + 0.5f, n4 + 0.5f, n + 0.5f, n2 + 0.5f, setupPaint);
	}

	public void drawFrame(int n, int n2, int n3, final int n4) {
		// The OR is negative when either size is negative, so a negative width or height draws
		// nothing.
		if ((n3 | n4) >= 0) {
			if ((n3 | n4) == 0x0) {
				this.fillRect(n, n2, 1, 1);
			} else if (n3 == 0) {
				this.drawLine(n, n2, n, n2 + n4);
			} else if (n4 == 0) {
				this.drawLine(n, n2, n + n3, n2);
			} else {
				// The half-pixel offset centres the 1-pixel stroke on pixel centres. The outline
				// then covers width + 1 columns: x = 0 with width 10 covers columns 0 to 10.
				this.canvas.drawRect(n + 0.5f, n2 + 0.5f, n + n3 + 0.5f, n2 + n4 + 0.5f, this.setupPaint(1));
			}
		}
	}

	public void fillRect(final int n, final int n2, final int n3, final int n4) {
		// A fill covers exactly width by height pixels, with no half-pixel offset.
		this.canvas.drawRect((float) n, (float) n2, (float) (n + n3), (float) (n2 + n4), this.setupPaint(0));
	}

	public void setClip(int n, int n2, int n3, int n4) {
		// A negative origin is clamped to 0 and the size shrinks by the same amount. For example,
		// x = -5 and width 20 become x = 0 and width 15.
		if (n < 0) {
			n3 += n;
			n = 0;
		}
		if (n2 < 0) {
			n4 += n2;
			n2 = 0;
		}
		try {
			this.clipX = n;
			this.clipY = n2;
			this.clipWidth = n3;
			this.clipHeight = n4;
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
			// From API 28 only intersecting clip ops are accepted, so the new rectangle intersects
			// whatever clip the restored state holds.
			if (Build.VERSION.SDK_INT >= 28) {
				this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight);
			} else {
				this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight, Region.Op.REPLACE);
			}
		} catch (Exception ex2) {
			ex2.getMessage();
		}
	}

	public void clipRect(final int n, final int n2, final int n3, final int n4) {
		int n5 = n3;
		int n6 = n4;
		// The OR is negative when either size is negative. In that case the clip collapses to an
		// empty rectangle at (n, n2).
		if ((n3 | n4) < 0) {
			n6 = (n5 = 0);
		}
		this.canvas.clipRect((float) n, (float) n2, (float) (n + n5), (float) (n2 + n6));
		// The fields are read back from the canvas, so they hold the intersection with the
		// previous clip rather than the requested rectangle.
		this.clipX = (int) this.canvas.getClipBounds().left;
		this.clipY = (int) this.canvas.getClipBounds().top;
		this.clipWidth = this.canvas.getClipBounds().right - this.clipX;
		this.clipHeight = this.canvas.getClipBounds().bottom - this.clipY;
	}

	public void setStyle(GameFont style) {
		if (style == null) {
			style = GameFont.getInstance();
		}
		this.style = style;
		style.applyStyle(this.paint);
	}

	public void drawImage(final Image image, int n, int n2, final int n3) {
		final Paint setupPaint = this.setupPaint(0);
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Anchor bits are 0x8 for the right edge, 0x20 for the bottom, 0x2 for the vertical centre
		// and 0x1 for the horizontal centre. With no bits set, the point is the top-left corner. A
		// width of 10 with 0x1 shifts x by 5.
		if ((n3 & 0x8) != 0x0) {
			n -= width;
		}
		if ((n3 & 0x20) != 0x0) {
			n2 -= height;
		}
		if ((n3 & 0x2) != 0x0) {
			n2 -= height >> 1;
		}
		if ((n3 & 0x1) != 0x0) {
			n -= width >> 1;
		}
		this.canvas.drawBitmap(image.mBitmap, (float) n, (float) n2, setupPaint);
	}

	public void drawImageTransformed(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final int n8) {
		// A region with zero or negative size draws nothing.
		if (n3 > 0 && n4 > 0) {
			if (Graphics.hardwareTransform) {
				// This save is only made for a non-zero transform and is matched by the restore
				// below. Both conditions must stay the same.
				if (n5 != 0) {
					this.canvas.save();
				}
				// Transforms above 3 swap width and height for anchoring.
				if (n5 > 3) {
					if ((n8 & 0x1) != 0x0) {
						n6 -= n4 >> 1;
					} else if ((n8 & 0x8) != 0x0) {
						n6 -= n4;
					}
					if ((n8 & 0x2) != 0x0) {
						n7 -= n3 >> 1;
					} else if ((n8 & 0x20) != 0x0) {
						n7 -= n3;
					}
				} else {
					if ((n8 & 0x1) != 0x0) {
						n6 -= n3 >> 1;
					} else if ((n8 & 0x8) != 0x0) {
						n6 -= n3;
					}
					if ((n8 & 0x2) != 0x0) {
						n7 -= n4 >> 1;
					} else if ((n8 & 0x20) != 0x0) {
						n7 -= n4;
					}
				}
				// Each case turns the canvas about a corner of the anchored box and moves the draw
				// origin, so the transformed region lands inside that box.
				switch (n5) {
				case 0:
					break;
				case 1:
					this.canvas.scale(1.0f, -1.0f, (float) n6, (float) (n7 + n4));
					n7 += n4;
					break;
				case 2:
					this.canvas.scale(-1.0f, 1.0f, (float) (n6 + n3), (float) n7);
					n6 += n3;
					break;
				case 3:
					this.canvas.rotate(180.0f, (float) (n6 + n3), (float) (n7 + n4));
					n7 += n4;
					n6 += n3;
					break;
				case 4:
					this.canvas.rotate(-90.0f, (float) n6, (float) n7);
					this.canvas.scale(-1.0f, 1.0f, (float) n6, (float) n7);
					break;
				case 5:
					this.canvas.rotate(90.0f, (float) n6 + n4, (float) n7);
					n6 += n4;
					break;
				case 6:
					this.canvas.rotate(-90.0f, (float) n6, (float) n7 + n3);
					n7 += n3;
					break;
				case 7:
					this.canvas.rotate(90.0f, (float) (n6 + n4), (float) (n7 + n3));
					this.canvas.scale(-1.0f, 1.0f, (float) (n6 + n4), (float) (n7 + n3));
					n7 += n3;
					n6 += n4;
					break;
				}
				// When the region is the whole image it is drawn directly. Otherwise the canvas is
				// clipped to the region and the bitmap is shifted by the source offset, so only
				// that region shows.
				if (n3 == image.width && n4 == image.height) {
					this.canvas.drawBitmap(image.mBitmap, (float) n6, (float) n7, null);
				} else {
					this.canvas.save();
					if (Build.VERSION.SDK_INT >= 28) {
						this.canvas.clipRect(n6, n7, n3 + n6, n4 + n7);
					} else {
						this.canvas.clipRect(n6, n7, n3 + n6, n4 + n7, Region.Op.INTERSECT);
					}
					this.canvas.drawBitmap(image.mBitmap, (float) (n6 - n), (float) (n7 - n2), null);
					this.canvas.restore();
				}
				if (n5 != 0) {
					this.canvas.restore();
				}
			} else {
				// This path anchors with the unswapped width and height for every transform.
				if ((n8 & 0x8) != 0x0) {
					n6 -= n3;
				}
				if ((n8 & 0x20) != 0x0) {
					n7 -= n4;
				}
				if ((n8 & 0x2) != 0x0) {
					n7 -= n4 >> 1;
				}
				if ((n8 & 0x1) != 0x0) {
					n6 -= n3 >> 1;
				}
				if (n5 != 0) {
					this.canvas.save();
				}
				final Paint setupPaint = this.setupPaint(0);
				int[] array = null;
				boolean b = false;
				this.canvas.save();
				// Mirrored transforms flip the pixels in place and restore them after drawing.
				if (n5 == 2 || n5 == 1 || n5 == 4 || n5 == 7) {
					// Pixels are read from the n3 by n4 source region at n, n2. setPixels needs a
					// mutable bitmap, so an immutable one is replaced on the image by a mutable
					// copy.
					array = new int[n3 * n4];
					image.mBitmap.getPixels(array, 0, n3, n, n2, n3, n4);
					if (!image.isMutable()) {
						image.mBitmap = image.mBitmap.copy(image.mBitmap.getConfig(), true);
					}
					image.mBitmap.setPixels(mirrorPixels(array, n3, n4), 0, n3, n, n2, n3, n4);
					b = true;
				}
				final Rect rect;
				final Rect target;
				switch (n5) {
				case 0: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6, n7, n6 + n3, n7 + n4);
					break;
				}
				case 1: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n3, n7 + n4, n6 + n3 - n3, n7 + n4 + n4);
					this.canvas.rotate(180.0f, (float) n6, (float) (n7 + n4));
					break;
				}
				case 2: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6, n7, n6 + n3, n7 + n4);
					break;
				}
				case 3: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n3, n7 + n4, n6, n7 + n4 + n4);
					this.canvas.rotate(180.0f, (float) n6, (float) (n7 + n4));
					break;
				}
				case 4: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n3, n7, n6 + n3 - n3, n7 + n4);
					this.canvas.rotate(-90.0f, (float) n6, (float) n7);
					break;
				}
				case 5: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n4, n7, n6 + n3 - n4, n7 + n4);
					this.canvas.rotate(90.0f, (float) n6, (float) (n7 + n4));
					break;
				}
				case 6: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n3, n7, n6 + n3 - n3, n7 + n4);
					this.canvas.rotate(-90.0f, (float) n6, (float) n7);
					break;
				}
				case 7: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6 - n4, n7, n6 + n3 - n4, n7 + n4);
					this.canvas.rotate(90.0f, (float) n6, (float) (n7 + n4));
					break;
				}
				default: {
					rect = new Rect(n, n2, n + n3, n2 + n4);
					target = new Rect(n6, n7, n6 + n3, n7 + n4);
					break;
				}
				}
				this.canvas.drawBitmap(image.mBitmap, rect, target, setupPaint);
				// Writing the saved pixels back leaves the image unmirrored for later draws.
				if (b) {
					image.mBitmap.setPixels(array, 0, n3, n, n2, n3, n4);
				}
				this.canvas.restore();
				if (n5 != 0) {
					this.canvas.restore();
				}
			}
		}
	}

	public void drawTextAligned(final String text, final int n, final int n2, int n3, int n4, final int n5) {
		final Paint setupPaint = this.setupPaint(0);
		int n6 = n5;
		// With no vertical bit the text defaults to top (0x10), and with no horizontal bit it
		// defaults to left (0x4).
		if ((n5 & 0x10) == 0x0 && (n5 & 0x20) == 0x0 && (n5 & 0x2) == 0x0) {
			n6 = (n5 | 0x10);
		}
		if ((n6 & 0x4) == 0x0 && (n6 & 0x1) == 0x0 && (n6 & 0x8) == 0x0) {
			n6 |= 0x4;
		}
		if ((n6 & 0x4) != 0x0) {
			this.paint.setTextAlign(Paint.Align.LEFT);
		} else if ((n6 & 0x8) != 0x0) {
			this.paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((n6 & 0x1) != 0x0) {
			this.paint.setTextAlign(Paint.Align.CENTER);
		}
		if ((n6 & 0x10) != 0x0) {
			// Ascent is negative, so subtracting it moves the baseline down until the top of the
			// text sits at y. Half of it centres the text vertically.
			n4 -= this.paint.ascent();
		} else if ((n6 & 0x2) != 0x0) {
			n4 -= this.paint.ascent() / 2.0f;
		}
		this.canvas.drawText(text, n, n2, (float) n3, (float) n4, setupPaint);
	}

	public void drawRGB(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
		final Paint setupPaint = this.setupPaint(0);
		// Canvas rejects a stride whose magnitude is less than the width, so such calls draw
		// nothing.
		if (Math.abs(n2) < n5) {
			final String message = "DRAWRGB ERROR: " + n + " " + n2 + " " + n3 + " " + n4 + " " + n5 + " " + n6 + " " + b;
		} else {
			this.canvas.drawBitmap(array, n, n2, n3, n4, n5, n6, b, setupPaint);
		}
	}

	public void setColorRGB(final int n, final int n2, final int n3) {
		// Any component outside 0 to 255 has bits above bit 7 and is rejected. For example, 256 >>
		// 8 is 1, and negative values also fail.
		if ((n | n2 | n3) >> 8 != 0x0) {
			throw new IllegalArgumentException();
		}
		this.color = n << 16 | n2 << 8 | n3;
		this.paint.setColor(this.color | 0xFF000000);
	}

	/**
	 * Clip size resets to the full canvas, but clipX and clipY keep their old values.
	 */
	public void setCanvas(final Canvas canvas) {
		this.canvas = canvas;
		this.clipWidth = canvas.getWidth();
		this.clipHeight = canvas.getHeight();
		this.canvasWidth = canvas.getWidth();
		this.canvasHeight = canvas.getHeight();
	}

	public void drawString(final String s, final int n, final int n2, final int n3) {
		this.drawTextAligned(s, 0, s.length(), n, n2, n3);
	}

	public void drawArc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		// Canvas angles run clockwise, so the sweep is negated. The start is mirrored as 360 -
		// start, so 90 becomes 270. fillArc converts both the same way.
		this.canvas.drawArc(new RectF(n, n2, n + n3, n2 + n4), 360 - n5, -n6, false, this.setupPaint(1));
	}

	public void fillArc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		this.canvas.drawArc(new RectF(n, n2, n + n3, n2 + n4), 360 - n5, -n6, true, this.setupPaint(0));
	}

	public int getColor() {
		return this.color;
	}

	/**
	 * The path is left open; the fill style closes it back to the first point.
	 */
	public void fillTriangle(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		final Path path = this.path;
		path.reset();
		path.moveTo((float) n, (float) n2);
		path.lineTo((float) n3, (float) n4);
		path.lineTo((float) n5, (float) n6);
		this.canvas.drawPath(path, this.setupPaint(0));
	}

	public int passThrough(final int n) {
		return n;
	}

	public void setColor(final int n) {
		// Alpha is dropped and the paint is always opaque. For example, 0x80FF0000 is stored as
		// 0xFF0000.
		this.color = (0xFFFFFF & n);
		this.paint.setColor(this.color | 0xFF000000);
	}

	public void translate(int n, int n2) {
		if ((n | n2) != 0x0) {
			final Graphics graphics = this;
			// Offsets accumulate so the getters report the total translation. A zero move skips
			// the canvas call.
			graphics.translateX += n;
			final Graphics graphics2 = this;
			graphics2.translateY += n2;
			this.canvas.translate((float) n, (float) n2);
		}
	}
}
