package app.canvas;

import java.lang.reflect.Method;

/**
 * The multi-touch handler of API 8 and later: each pointer's events go to the canvas after the
 * reflected pointer method has been told which pointer it is.
 */
class ReflectiveTouchHandler extends MultiTouchHandler
{
	ReflectiveTouchHandler(GameCanvas canvas, Method pointerMethod)
	{
		super(canvas, pointerMethod);
	}
}
