package com.solsatra.android.wrapper;

/**
 * Decides what a window focus change means to the game.
 */
public class DialogStack {
    /** The focus that the game sees: the window's own, as no dialog of the wrapper covers it. */
    public static boolean resolveInterrupt(boolean focus) {
        return focus;
    }
}
