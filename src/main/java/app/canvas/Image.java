package app.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.solsatra.android.wrapper.AppUtils;

/**
 * width and height are fixed at construction, even if mBitmap is later replaced or recycled.
 */
public class Image {
	private int savedState;
	public static boolean recycleOnEquals = false;
	private Graphics graphics;
	public Bitmap mBitmap;
	public static boolean useRgb565 = false;
	public final int width;
	public final int height;

	public Image(final Bitmap mBitmap) {
		this.mBitmap = mBitmap;
		this.width = mBitmap.getWidth();
		this.height = mBitmap.getHeight();
	}

	public static Image crop(final Image image, final int n, final int n2, final int n3, final int n4, final int n5) {
		return new Image(Bitmap.createBitmap(image.mBitmap, n, n2, n3, n4, null, false));
	}

	public static Image createBlank(final int n, final int n2) {
		final Bitmap mBitmap = Bitmap.createBitmap(n, n2, useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		return new Image(mBitmap);
	}

	/**
	 * The alpha flag only matters with useRgb565, where ARGB_4444 keeps alpha and RGB_565 drops
	 * it. Otherwise the config is always ARGB_8888.
	 */
	public static Image createFromPixels(final int[] array, final int n, final int n2, final boolean b) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if (useRgb565) {
			config = Bitmap.Config.RGB_565;
			if (b) {
				config = Bitmap.Config.ARGB_4444;
			}
		}
		return new Image(Bitmap.createBitmap(array, n, n2, config));
	}

	public static Image fromBytes(final byte[] array, final int n, final int n2) {
		return new Image(BitmapFactory.decodeByteArray(array, n, n2));
	}

	public void readPixels(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		this.mBitmap.getPixels(array, n, n2, n3, n4, n5, n6);
	}

	// Passing the "freeBitmap" marker recycles the bitmap when recycling is enabled.
	@Override
	public boolean equals(final Object o) {
		final boolean equals = super.equals(o);
		// The check is a reference comparison, so only the same string instance matches. The
		// return value is unaffected, and mBitmap is null afterwards.
		if (Image.recycleOnEquals && o == "freeBitmap" && this.mBitmap != null && !this.mBitmap.isRecycled()) {
			try {
				this.mBitmap.recycle();
				this.mBitmap = null;
			} catch (Exception ex) {
				if (AppUtils.debugEnabled) {
					ex.printStackTrace();
				}
				this.mBitmap = null;
			}
		}
		return equals;
	}

	public Graphics getGraphics() {
		// Drawing into the bitmap needs it to be mutable.
		if (!this.mBitmap.isMutable()) {
			throw new IllegalStateException();
		}
		// One Graphics is reused per image. Each later call restores to the saved state, which
		// drops the clip and transforms left by the previous use, then saves again.
		if (this.graphics == null) {
			this.graphics = new Graphics(new Canvas(this.mBitmap));
			this.savedState = this.graphics.canvas.save();
		} else {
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
