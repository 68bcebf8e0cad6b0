/*
 * Turns multi-pointer MotionEvents into per-pointer press, drag and release calls on GameCanvas,
 * calling dispatchPointer with the pointer id before each call so the canvas receives that id
 * first. Three arrays indexed by pointer id keep each pointer's last position and state: 0
 * pressed, 1 up, 2 dragged. Positions map from view pixels to game space by dividing by the scale,
 * then subtracting the offset: x 300 with scaleX 2 and offsetX 10 gives 140. Releases report the
 * stored position, not the event's, or (-1, -1) while the canvas lacks focus.
 */
package app.canvas;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class MultiTouchHandler implements TouchListener
{
	private float[] pointerX;
	private float[] pointerY;
	private int[] pointerState;
	final GameCanvas canvas;
	Method setPointerMethod;

	public MultiTouchHandler(GameCanvas gameCanvas, Method method)
	{
		canvas = gameCanvas;
		setPointerMethod = method;
	}

	/**
	 * Runs setPointerMethod on the canvas with a pointer id before each canvas callback. Any
	 * exception from that call is ignored.
	 */
	public void dispatchPointer (int index)
	{
		try
		{
			setPointerMethod.invoke(canvas, new Integer(index));
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{

		// The arrays are sized from GameCanvas.numPointers on the first event, and every slot
		// starts up at (-1, -1). Pointer ids index them directly, so an id of numPointers or more
		// throws ArrayIndexOutOfBoundsException.
		if (pointerX == null)
		{
			pointerX = new float[GameCanvas.numPointers];
			pointerY = new float[GameCanvas.numPointers];
			pointerState = new int[GameCanvas.numPointers];
			for (int i = 0; i < GameCanvas.numPointers; i++)
			{
				pointerX[i] = -1;
				pointerY[i] = -1;
				pointerState[i] = 1;
			}
		}

		final int maskAction = event.getAction();
		// Only ACTION_POINTER_DOWN and ACTION_POINTER_UP carry a pointer index in these bits;
		// other actions yield 0, the first pointer.
		final int pIndex = (maskAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int idx = event.getPointerId(pIndex);
		final int noPointers = event.getPointerCount();
		final float x = event.getX(pIndex) * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
		final float y = event.getY(pIndex) * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;

		int i;
		switch (maskAction & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			dispatchPointer(idx);
			canvas.onPointerPressed((int) x, (int) y);
			pointerX[idx] = x;
			pointerY[idx] = y;
			pointerState[idx] = 0;
			// A down event that already lists several pointers reports each other pointer as
			// pressed too.
			if (noPointers > 1)
			{
				for (i = 0; i < noPointers; i++)
				{
					if (i == pIndex)
						continue;
					final int idx2 = event.getPointerId(i);
					final float x2 = event.getX(i) * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
					final float y2 = event.getY(i) * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;

					dispatchPointer(idx2);
					canvas.onPointerPressed((int) x2, (int) y2);
					pointerX[idx2] = x2;
					pointerY[idx2] = y2;
					pointerState[idx2] = 0;
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			dispatchPointer(idx);

			if (canvas.hasFocus)
				canvas.onPointerReleased((int) pointerX[idx], (int) pointerY[idx]);
			else
				canvas.onPointerReleased(-1, -1);

			pointerState[idx] = 1;
			if (noPointers > 1)
			{
				// This loop walks pointer ids, not event indices, releasing every slot not yet up
				// so that no pointer stays pressed after the last finger lifts.
				for (i = 0; i < GameCanvas.numPointers; i++)
				{
					if (i == idx)
						continue;
					if (pointerState[i] == 1)
						continue;
					dispatchPointer(i);
					if (canvas.hasFocus)
						canvas.onPointerReleased((int) pointerX[i], (int) pointerY[i]);
					else
						canvas.onPointerReleased(-1, -1);

					pointerState[i] = 1;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			dispatchPointer(idx);

			// Move events carry no index, so pointer 0 is dragged first and the loop covers the
			// rest.
			canvas.onPointerDragged((int) x, (int) y);
			pointerX[idx] = x;
			pointerY[idx] = y;
			pointerState[idx] = 2;
			if (noPointers > 1)
			{
				for (i = 0; i < noPointers; i++)
				{
					if (i == pIndex)
						continue;
					final int idx2 = event.getPointerId(i);
					final float x2 = event.getX(i) * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
					final float y2 = event.getY(i) * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;

					dispatchPointer(idx2);
					canvas.onPointerDragged((int) x2, (int) y2);
					pointerX[idx2] = x2;
					pointerY[idx2] = y2;
					pointerState[idx2] = 2;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			dispatchPointer(idx);
			canvas.onPointerPressed((int) x, (int) y);
			pointerX[idx] = x;
			pointerY[idx] = y;
			pointerState[idx] = 0;
			// also register a move, which could have taken place on the other
			// pointers
			for (i = 0; i < noPointers; i++)
			{
				if (i == pIndex)
					continue;
				final int idx2 = event.getPointerId(i);
				final float x2 = event.getX(i) * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
				final float y2 = event.getY(i) * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;

				dispatchPointer(idx2);
				canvas.onPointerDragged((int) x2, (int) y2);
				pointerX[idx2] = x2;
				pointerY[idx2] = y2;
				pointerState[idx2] = 2;
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			dispatchPointer(idx);
			if (canvas.hasFocus)
				canvas.onPointerReleased((int) pointerX[idx], (int) pointerY[idx]);
			else
				canvas.onPointerReleased(-1, -1);

			pointerState[idx] = 1;
			// also register a move, which could have taken place on the other
			// pointers
			for (i = 0; i < noPointers; i++)
			{
				if (i == pIndex)
					continue;
				final int idx2 = event.getPointerId(i);
				final float x2 = event.getX(i) * 1.0f / GameCanvas.scaleX - GameCanvas.offsetX;
				final float y2 = event.getY(i) * 1.0f / GameCanvas.scaleY - GameCanvas.offsetY;

				dispatchPointer(idx2);
				canvas.onPointerDragged((int) x2, (int) y2);
				pointerX[idx2] = x2;
				pointerY[idx2] = y2;
				pointerState[idx2] = 2;
			}

			break;
		}

		// Every event is reported handled, including unlisted actions such as ACTION_CANCEL, which
		// releases nothing.
		return true;
	}

}
