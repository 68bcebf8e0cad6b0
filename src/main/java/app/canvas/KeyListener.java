/*
 * Single-method contract for a key event; returns whether it was consumed.
 */
package app.canvas;

import android.view.KeyEvent;

interface KeyListener
{
public boolean onKeyEvent(KeyEvent event);
}
