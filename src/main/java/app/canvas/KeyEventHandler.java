/*
 * Translates Android key events into GameCanvas press, repeat and release calls: MENU acts as the
 * right soft key, BACK as the left, and any other key is forwarded under its own code only while
 * GameCanvas.passThroughKeys is set. A down event with repeat count 0 is a press, a higher count a
 * repeat, and an up event a release. MENU and BACK are always reported consumed, whatever their
 * action.
 */
package app.canvas;

import android.view.KeyEvent;

class KeyEventHandler implements KeyListener
{
	final GameCanvas canvas;

	KeyEventHandler(GameCanvas gameCanvas)
	{
		canvas = gameCanvas;
	}

	@Override
	public boolean onKeyEvent (KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			final int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN)
			{
				// Tracking lets the framework follow this key for long presses.
				event.startTracking();

				if (event.getRepeatCount() == 0)
					canvas.onKeyPressed(GameCanvas.softKeyRight);
				else
					canvas.onKeyRepeated(GameCanvas.softKeyRight);
			}
			else if (action == KeyEvent.ACTION_UP)
			{
				canvas.onKeyReleased(GameCanvas.softKeyRight);
			}

		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			final int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN)
			{
				if (event.getRepeatCount() == 0)
					canvas.onKeyPressed(GameCanvas.softKeyLeft);
				else
					canvas.onKeyRepeated(GameCanvas.softKeyLeft);
			}
			else if (action == KeyEvent.ACTION_UP)
			{
				canvas.onKeyReleased(GameCanvas.softKeyLeft);
			}
		}
		else
		{
			if (GameCanvas.passThroughKeys)
			{
				final int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (event.getRepeatCount() == 0)
						canvas.onKeyPressed(keyCode);
					else
						canvas.onKeyRepeated(keyCode);
				}
				else if (action == KeyEvent.ACTION_UP)
				{
					canvas.onKeyReleased(keyCode);
				}
			}
			// other keys are never reported as consumed
			ret = false;
		}

		return ret;
	}

}
