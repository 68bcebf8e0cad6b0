package app.core.canvas;

/**
 * What a dialog over the game reports to.
 */
public interface DialogCallback {
}
