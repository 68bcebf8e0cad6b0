/*
 * Base for a UI screen: construction creates a GameView bound to this screen, and size queries,
 * posting and redraw requests all go through that view. The hooks are empty defaults for
 * subclasses, with the event hooks reporting events unhandled, and items holds the MenuItems added
 * to the screen.
 */
package app.canvas;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.AppUtils;

import java.util.ArrayList;

public abstract class Screen
{
public ArrayList items = new ArrayList();

protected GameView view;

public ItemListener listener;

public Screen()
{
	createView();
}

public View createView()
{
	view = new GameView(AppUtils.getContext(), this);
	return view;
}

public GameView getView()
{
	return view;
}


protected void onDraw (Canvas canvas)
{

}
protected void onResized(int width,int height)
{
	
}

public void addItem(MenuItem item)
{
	items.add(item);
}

public void removeItem(MenuItem item)
{
	// Removes the first item equal by label, alternate and priority, which need not be this same
	// instance.
	items.remove(item);
}

public int getHeight(){
    return view.getHeight();
}

public int getWidth()
{
    return view.getWidth();
}

public void setListener(ItemListener l)
{
	listener=l;

}
public void onEnter()
{

};
public void onLeave()
{

};
public void onVisibilityChanged(boolean newVal)
{
}
public void onSizeChanged(int width,int height)
{
}
public boolean onKeyEvent(KeyEvent event)
{
	return false;
}

public boolean onTouchEvent (MotionEvent event)
{
	return false;
}
public void onWindowFocusChanged (boolean hasFocus)
{
}
public void postRunnable(Runnable r)
{
	view.post(r);
}
public void postInvalidate()
{
    view.postInvalidate();
}
public void onStateChanged(int event, boolean hasWindowFocus)
{

}
}
