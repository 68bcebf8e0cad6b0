/*
 * Computes a uniform scale and centring offset that fit a design resolution into a target screen,
 * leaving the leftover space as borders. setTo and setToNoQuality store the design size in
 * lastWidth/lastHeight, and setToLogicalResolution reuses those, so one of the first two must run
 * before it. Each method first swaps the target dimensions when their orientation differs from the
 * source.
 */
package com.solsatra.android.wrapper;

public class DisplayScaler {

	public String name;
	public int width;
	public int height;

	public float scaleX = 0.0f;
	public float scaleY = 0.0f;

	public int translateX = 0;
	public int translateY = 0;

	public int lastWidth;
	public int lastHeight;

	public DisplayScaler() {}
	
	public DisplayScaler(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public void setTo(int new_width, int new_height, boolean keep_quality) {
		
		// && binds tighter than ||, so this is true only when both sizes are landscape or both are
		// portrait; a square source or target counts as different and gets swapped.
		boolean same_orientation = ((width > height)) && 
				((new_width > new_height)) || ((width < height)) && 
				((new_width < new_height));
		if (!same_orientation) {
			int tmp = new_width;
			new_width = new_height;
			new_height = tmp;
		}

		if (keep_quality) {
			scaleX = (float) new_width / (float) width;
			scaleY = (float) new_height / (float) height;
		} else
			scaleX = scaleY = 1.0f;

		// Scales differing by more than DeviceLayout.scaleEpsilon both take the smaller value, so
		// the whole source fits. Example: 800x480 into 1280x720 gives 1.6 and 1.5, and both become
		// 1.5.
		if (Math.abs(scaleX - scaleY) <= DeviceLayout.scaleEpsilon) {
		} else {
			if (scaleX > scaleY) {
				scaleX = scaleY;
			} else if (scaleX < scaleY) {
				scaleY = scaleX;
			}
		}

		// Centres the scaled image: with 1.5 above, translateX is (1280 - 1200) / 2 = 40 and
		// translateY is 0; the int casts truncate toward zero.
		translateX = (int) ((new_width - ((float) width * scaleX)) / 2f);
		translateY = (int) ((new_height - ((float) height * scaleY)) / 2f);

		lastWidth = width;
		lastHeight = height;
	}

	public void setToNoQuality(int new_width, int new_height,
			boolean keep_quality) {
		boolean same_orientation = ((width > height)) && 
				((new_width > new_height)) || ((width < height)) && 
				((new_width < new_height));
		if (!same_orientation) {
			int tmp = new_width;
			new_width = new_height;
			new_height = tmp;
		}

		if (keep_quality) {
			scaleX = (float) new_width / (float) width;
			scaleY = (float) new_height / (float) height;
		} else
			scaleX = scaleY = 1.0f;

		if (Math.abs(scaleX - scaleY) <= DeviceLayout.scaleEpsilon) {
		}

		translateX = (int) ((new_width - ((float) width * scaleX)) / 2f);
		translateY = (int) ((new_height - ((float) height * scaleY)) / 2f);

		lastWidth = width;
		lastHeight = height;
	}

	public void setToLogicalResolution(int new_width, int new_height,
			boolean keep_quality) {
		boolean same_orientation = ((lastWidth > lastHeight)) && 
				((new_width > new_height)) || ((lastWidth < lastHeight)) && 
				((new_width < new_height));
		if (!same_orientation) {
			int tmp = new_width;
			new_width = new_height;
			new_height = tmp;
		}

		if (keep_quality) {
			scaleX = (float) new_width / (float) lastWidth;
			scaleY = (float) new_height / (float) lastHeight;
		} else
			scaleX = scaleY = 1.0f;

		if (Math.abs(scaleX - scaleY) <= DeviceLayout.scaleEpsilon) {
		} else {
			if (scaleX > scaleY) {
				scaleX = scaleY;
			} else if (scaleX < scaleY) {
				scaleY = scaleX;
			}
		}

		translateX = (int) ((new_width - ((float) lastWidth * scaleX)) / 2f);
		translateY = (int) ((new_height - ((float) lastHeight * scaleY)) / 2f);
	}

}
