/*
 * Wraps an Android Bitmap whose size is fixed at creation, with factories that crop a region,
 * allocate a blank bitmap, build one from ARGB ints or decode encoded bytes. The width and height
 * fields keep that size even when mBitmap is later replaced by a mutable copy or released.
 * getGraphics hands out one Graphics per image on a canvas over the bitmap, and each call rolls
 * the canvas back to its state at the previous call, dropping clips and transforms added since.
 * Two static flags choose 16-bit formats and whether equals may release the bitmap.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.solsatra.android.wrapper.AppUtils;

public class Image {
	/**
	 * Save count taken by the last getGraphics call; restoring to it drops state added since.
	 */
	private int savedState;
	public static boolean recycleOnEquals = false;
	private Graphics graphics;
	public Bitmap mBitmap;
	/**
	 * When true, createBlank uses RGB_565 and createFromPixels uses RGB_565, or ARGB_4444 with
	 * alpha; otherwise both use ARGB_8888.
	 */
	public static boolean useRgb565 = false;
	public final int width;
	public final int height;

	public Image(final Bitmap mBitmap) {
		this.mBitmap = mBitmap;
		this.width = mBitmap.getWidth();
		this.height = mBitmap.getHeight();
	}

	public static Image crop(final Image image, final int x, final int y, final int width, final int height, final int transform) {
		// The region must lie inside the source bitmap, or Bitmap.createBitmap throws; a null
		// matrix copies it unscaled.
		return new Image(Bitmap.createBitmap(image.mBitmap, x, y, width, height, null, false));
	}

	public static Image createBlank(final int width, final int height) {
		final Bitmap mBitmap = Bitmap.createBitmap(width, height, useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		return new Image(mBitmap);
	}

	public static Image createFromPixels(final int[] rgb, final int width, final int height, final boolean processAlpha) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if (useRgb565) {
			config = Bitmap.Config.RGB_565;
			if (processAlpha) {
				config = Bitmap.Config.ARGB_4444;
			}
		}
		return new Image(Bitmap.createBitmap(rgb, width, height, config));
	}

	public static Image fromBytes(final byte[] data, final int offset, final int length) {
		// decodeByteArray returns null for data it cannot decode, and the constructor then fails
		// reading the size.
		return new Image(BitmapFactory.decodeByteArray(data, offset, length));
	}

	public void readPixels(final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
		this.mBitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
	}

	// Passing the "freeBitmap" marker recycles the bitmap when recycling is enabled.
	@Override
	public boolean equals(final Object o) {
		final boolean equals = super.equals(o);
		// == compares references, so only the very same string instance, such as the interned
		// literal, triggers the release; the equality result itself is Object's identity test.
		if (Image.recycleOnEquals && o == "freeBitmap" && this.mBitmap != null && !this.mBitmap.isRecycled()) {
			try {
				this.mBitmap.recycle();
				this.mBitmap = null;
			} catch (Exception ex) {
				if (AppUtils.debugEnabled) {
					ex.printStackTrace();
				}
				// mBitmap is cleared even when recycle throws, so later calls see null.
				this.mBitmap = null;
			}
		}
		return equals;
	}

	public Graphics getGraphics() {
		// Only a mutable bitmap can back a drawing Canvas, so immutable images are rejected.
		if (!this.mBitmap.isMutable()) {
			throw new IllegalStateException();
		}
		if (this.graphics == null) {
			this.graphics = new Graphics(new Canvas(this.mBitmap));
			this.savedState = this.graphics.canvas.save();
		} else {
			// Rolling back to the previous count before a fresh save gives each caller the canvas
			// without clips or transforms left by earlier callers.
			if (this.savedState > 0) {
				this.graphics.canvas.restoreToCount(this.savedState);
			}
			this.savedState = this.graphics.canvas.save();
		}
		return this.graphics;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public boolean isMutable() {
		return this.mBitmap.isMutable();
	}
}
