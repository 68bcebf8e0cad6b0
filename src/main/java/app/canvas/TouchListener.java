/*
 * Single-method contract for a touch event; implementations return whether they handled it.
 */
package app.canvas;

import android.view.MotionEvent;

interface TouchListener
{
public boolean onTouchEvent(MotionEvent event);
}
