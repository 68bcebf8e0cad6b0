/*
 * Turns Android key events into the canvas's press, repeat and release callbacks; GameCanvas uses
 * it below SDK level 5. Menu maps to softKeyRight and Back to softKeyLeft, and both are always
 * consumed. Any other key is forwarded with its own code only when passThroughKeys is set. It is
 * never reported as consumed, so Android handles it as well.
 */
package app.canvas;

import android.view.KeyEvent;

class LegacyKeyHandler implements KeyListener {

	final GameCanvas canvas;

	LegacyKeyHandler(GameCanvas g) {
		this.canvas = g;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		boolean consume = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {

				// Repeat count 0 marks the first press; higher counts come from the key being
				// held.
				if (event.getRepeatCount() == 0) {
					canvas.onKeyPressed(GameCanvas.softKeyRight);
				} else {
					canvas.onKeyRepeated(GameCanvas.softKeyRight);
				}

			} else if (action == KeyEvent.ACTION_UP) {
				canvas.onKeyReleased(GameCanvas.softKeyRight);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					canvas.onKeyPressed(GameCanvas.softKeyLeft);
				} else {
					canvas.onKeyRepeated(GameCanvas.softKeyLeft);
				}

			} else if (action == KeyEvent.ACTION_UP) {
				canvas.onKeyReleased(GameCanvas.softKeyLeft);
			}

		} else {
			consume = false;
			if (GameCanvas.passThroughKeys) {

				int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN) {

					if (event.getRepeatCount() == 0) {
						canvas.onKeyPressed(keyCode);
					} else {
						canvas.onKeyRepeated(keyCode);
					}

				} else if (action == KeyEvent.ACTION_UP) {
					canvas.onKeyReleased(keyCode);
				}

			}

		}

		return consume;

	}
}
