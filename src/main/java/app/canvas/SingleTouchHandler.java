/*
 * Maps one-pointer touch events to GameCanvas calls, scaling coordinates as MultiTouchHandler
 * does: down presses and move drags, both remembering the position, and up releases at that
 * remembered position, or at (-1, -1) without focus. Other actions do nothing, yet every event is
 * reported handled.
 */
package app.canvas;

import android.view.MotionEvent;

class SingleTouchHandler implements TouchListener
{
	final GameCanvas canvas;
	private float lastX, lastY;

	private int action;

	SingleTouchHandler(GameCanvas gameCanvas)
	{
		canvas = gameCanvas;
		lastX = -1;
		lastY = -1;
		action = -1;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		final float x = event.getX() * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
		final float y = event.getY() * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;
		action = event.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			canvas.onPointerPressed((int) x, (int) y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:

			if (canvas.hasFocus)
				canvas.onPointerReleased((int) lastX, (int) lastY);
			else
				canvas.onPointerReleased(-1, -1);
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = x;
			lastY = y;
			canvas.onPointerDragged((int) x, (int) y);
			break;
		}

		return true;
	}

}
