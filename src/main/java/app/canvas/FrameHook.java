package app.canvas;

/**
 * A task that GameCanvas runs after each frame it draws, unless disabled.
 */
public class FrameHook {
	public static boolean disabled;
	public static Runnable task;
}
