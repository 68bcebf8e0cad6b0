/*
 * An Android View that passes size, key, touch and draw callbacks straight to a Screen renderer.
 * It is focusable, including in touch mode, so it receives key events.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.DialogStack;

public class GameView extends View
{
  private Screen renderer;

  public GameView(Context context, Screen renderer)
  {
    super(context);
    this.renderer = renderer;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    renderer.onSizeChanged(w, h);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return onKeyEvent(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    return onKeyEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    this.renderer.onDraw(canvas);
  }

  public boolean onKeyEvent(KeyEvent event)
  {
    return renderer.onKeyEvent(event);
  }

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return renderer.onTouchEvent(event);
  }

  @Override
  public void onWindowFocusChanged(boolean focus)
  {
    // The renderer is given DialogStack's resolved focus state rather than the raw flag, so an
    // open dialog can change what the game sees.
    boolean result = DialogStack.resolveInterrupt(focus);
    renderer.onWindowFocusChanged(result);
  }
}
