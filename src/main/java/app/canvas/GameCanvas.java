/*
 * Serves as the game's drawing surface. It keeps static settings for screen size, scale, offset
 * and the back buffer, and turns window-focus changes into queued events. onStateChanged appends
 * each accepted change to eventQueue and starts an EventThread when none is running. That thread
 * sets renderState, which onDraw checks to decide whether to render. onDraw either renders
 * straight onto the view's canvas, or into an off-screen Image that is then drawn with optional
 * scale, offset and filtering. Key and touch handlers are chosen on the first event of each kind.
 * Subclasses supply renderFrame and override the empty key, pointer and focus hooks.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.game.GameActivity;

import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.DeviceConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class GameCanvas extends Screen {

	/**
	 * When false, keys other than Menu and Back are not forwarded to the game.
	 */
	static boolean passThroughKeys = true;

	/**
	 * Set by every constructor call, so it refers to the most recently created canvas.
	 */
	public static GameCanvas instance = null;

	/**
	 * Route canvas binding and pointer queries through the game's GLLib class.
	 */
	public static boolean useGLLib = false;

	/**
	 * Once setScreenSize has run, updateScreenSize keeps the given size instead of reading the
	 * display's size.
	 */
	private static boolean sizeOverridden = false;

	/**
	 * Render into an off-screen image that is then drawn to the view.
	 **/
	public static boolean useBackBuffer = true;

	/**
	 * number of pointer (fingers)
	 **/
	public static int numPointers = 1;

	/**
	 * Null means onDraw draws the back buffer with no Paint; setBilinearFilter creates one with
	 * bitmap filtering.
	 */
	private static Paint paint = null;

	static long frameTimestamp = 0;
	static int initialRenderState = 1;

	static int defaultRenderState = 0;
	/**
	 * Starts at 0, so nothing renders before the first focus gain unless alwaysRender is set.
	 * EventThread sets 0 on focus loss and 1 on gain, and onDraw moves 1 to 2.
	 */
	public static int renderState = defaultRenderState;

	private static Image backBuffer;
	private static int bufferWidth = 0;
	private static int bufferHeight = 0;
	/**
	 * When set, the next back buffer is created at bufferWidth x bufferHeight instead of the
	 * screen size.
	 */
	private static boolean useFixedBuffer = false;

	public GameCanvas() {

		GameCanvas.instance = this;
		updateScreenSize();

	}

	/**
	 * Key code passed to the game for the Back key.
	 */
	static int softKeyLeft = -7;

	/**
	 * Key code passed to the game for the Menu key.
	 */
	static int softKeyRight = -8;

	/**
	 * Position of the back buffer's top-left on the view, in unscaled units, because onDraw
	 * applies the scale before drawing at this offset.
	 */
	static int offsetX = 0;

	static int offsetY = 0;

	static float scaleX = 1.0f;

	static float scaleY = 1.0f;

	private static boolean scaled = false;

	/**
	 * Offsets are divided by the current scale. Example: offX 100 with scaleX 2.0 stores 50, which
	 * the scaled canvas draws at 100, so call this after setScale. The new size takes effect only
	 * when updateScreenSize next creates the buffer.
	 */
	public static void setBackBufferSize(int offX, int offY, int w, int h) {
		offsetX = (int) (offX / scaleX);
		offsetY = (int) (offY / scaleY);
		bufferWidth = w;
		bufferHeight = h;
		useFixedBuffer = true;
	}

	/**
	 * Use filtering when render the back buffer
	 */
	public static void setBilinearFilter(boolean filter) {
		if (filter) {
			if (paint == null) {
				paint = new Paint();
				paint.setFilterBitmap(true);

			}
		} else {
			paint = null;
		}
	}

	/**
	 * @param passThru
	 *            whether keys other than Menu and Back are forwarded to the
	 *            game
	 */
	public static void setPassThroughKeys(boolean passThru) {
		passThroughKeys = passThru;
	}

	static int screenWidth = -1;

	static int screenHeight = -1;

	public static void setScreenSize(int width, int height) {
		sizeOverridden = true;
		screenWidth = width;
		screenHeight = height;
	}

	public static void setSoftKeyLeft(int keyCode) {
		softKeyLeft = keyCode;
	}

	public static void setSoftKeyRight(int keyCode) {
		softKeyRight = keyCode;
	}

	/**
	 * This method set the scale factor for the game canvas. Between to on call
	 * to another the effect is not cumulative. If scale factor was changed and
	 * needs to be reverted, it needs to be done explicitly.
	 */
	public static void setScale(float x, float y) {
		// scaled is only ever set here, never cleared, so after the first call onDraw always wraps
		// the buffer draw in save, scale and restore.
		GameCanvas.scaleX = x;
		GameCanvas.scaleY = y;
		scaled = true;
	}

	KeyListener keyHandler;

	public KeyListener createKeyHandler() {

		// The SDK version string is parsed as an integer; levels below 5 get LegacyKeyHandler.
		if (Integer.parseInt(Build.VERSION.SDK) < 5) {
			return new LegacyKeyHandler(this);
		} else {
			return new KeyEventHandler(this);
		}

	}

	/**
	 * Set before the reflective lookup, so a failed lookup is not retried on later frames;
	 * setCanvasMethod then stays null and later binds do nothing.
	 */
	private boolean glLibInitialized = false;

	private Method setCanvasMethod = null;

	TouchListener pointerHandler;

	public final void requestRepaint() {
		this.postInvalidate();
	}

	public final void onDisplayHook() {

	}

	/**
	 * Looks up Pointer_GetNumPointers and Pointer_SetCurrentPointer by reflection: on this class,
	 * or with useGLLib on GLLibInstances or on the package's GLLib class. It then asks for the
	 * pointer count, and any exception falls back to one pointer. Example: 2 pointers gives
	 * MultiTouchHandler on SDK 7, ReflectiveTouchHandler on SDK 9 and SingleTouchHandler on SDK 4.
	 */
	public TouchListener createPointerHandler() {

		Method setPointerMethod = null;
		Method getNumPointersMethod = null;
		int level;
		try {

			Class pointerClass = getClass();

			if (GameCanvas.useGLLib) {
				if (DeviceConfig.useGLLibInstances || DeviceConfig.forceGLLibInstances) {
					pointerClass = Class
							.forName("javax.microedition.lcdui.GLLibInstances");
				} else {
					pointerClass = Class.forName(getClass().getPackage()
							.getName()
							+ ".GLLib");
				}
			}

			/** find Pointer_GetNumPointers method in that class **/
			getNumPointersMethod = pointerClass.getDeclaredMethod("Pointer_GetNumPointers");

			if (!getNumPointersMethod.isAccessible()) {
				getNumPointersMethod.setAccessible(true);
			}

			/** find Pointer_SetCurrentPointer method in that class **/
			setPointerMethod = pointerClass.getDeclaredMethod("Pointer_SetCurrentPointer", new Class[] { int.class });

			if (!setPointerMethod.isAccessible()) {
				setPointerMethod.setAccessible(true);
			}

			numPointers = (Integer) getNumPointersMethod.invoke(this);

		} catch (Exception e) {
			String msg = "Exception get num pointer:" + e.toString();
			numPointers = 1;
		}

		String msg = "Num pointer:" + numPointers;

		if (numPointers == 1 || setPointerMethod == null) {
			return new SingleTouchHandler(this);
		} else {
			level = Integer.parseInt(Build.VERSION.SDK);

			if (level >= 8) {
				return new ReflectiveTouchHandler(this, setPointerMethod);
			} else if (level >= 5) {
				return new MultiTouchHandler(this, setPointerMethod);
			} else {
				return new SingleTouchHandler(this);
			}

		}
	}

	@Override
	public void onStateChanged(int event, boolean hasWindowFocus) {
		String msg = "onGameInterrupt from:" + event + " and hasWindowFocus:" + hasWindowFocus;
		if (this.hasFocus == hasWindowFocus) {
			msg = "Canvas.onGameInterrupt IGNORED twice!: " + hasWindowFocus;
			// Same focus state as before: nothing to do
			return;
		}

		boolean firstQueued;
		synchronized (this.eventQueue) {
			this.eventQueue.add(new Boolean(hasWindowFocus));
			firstQueued = (Boolean) this.eventQueue.get(0);
		}

		if (!GameActivity.ignoreInterrupts
				&& (!hasWindowFocus || !GameActivity.ignoreResume)
				&& (!firstQueued || !GameActivity.ignoreQueuedResume)
				&& (!hasWindowFocus || !AppUtils.resumeBlocked)) {
			if (!this.eventThreadRunning) {
				this.eventThreadRunning = true;
				startEventThread();
			}
			this.hasFocus = hasWindowFocus;
		}
	}

	/**
	 * Last focus state accepted by onStateChanged; used to drop repeated reports.
	 */
	boolean hasFocus = false;

	/**
	 * EventThread clears this under the queue lock when it finds the queue empty, and
	 * onStateChanged then starts a new thread.
	 */
	public boolean eventThreadRunning = false;

	/**
	 * Pending focus changes as Boolean values (true = gained), oldest first. Every access in this
	 * class and in EventThread synchronizes on the list itself.
	 */
	public ArrayList eventQueue = new ArrayList();

	@Override
	protected void onResized(int width, int height) {
	}

	protected void onPointerPressed(int x, int y) {

	}

	protected void onPointerDragged(int x, int y) {

	}

	protected void onPointerReleased(int x, int y) {
	}

	/**
	 * On the first call with useGLLib, finds the static SetAndroidCanvas on the package's GLLib
	 * class, whose parameter type is the runtime class of c, and invokes it. Later calls reuse the
	 * cached Method. Exceptions are swallowed.
	 */
	public void bindCanvasToGLLib(Canvas c) {
		if (GameCanvas.useGLLib) {
			if (!glLibInitialized) {
				glLibInitialized = true;
				Class currentClass = getClass();
				String msg = null;
				try {
					msg = "InitGLLIb: Class Package Name: " + currentClass.getPackage().getName();

					msg = "InitGLLIb: GLLib Search Name: " + currentClass.getPackage().getName() + ".GLLib";

					Class glLibClass = Class.forName(currentClass.getPackage().getName() + ".GLLib");
					setCanvasMethod = glLibClass.getDeclaredMethod("SetAndroidCanvas",
							new Class[] { c.getClass() });

					if (!setCanvasMethod.isAccessible()) {
						setCanvasMethod.setAccessible(true);
					}

					setCanvasMethod.invoke(null, c);

				} catch (Exception e) {

					msg = "InitGLLIb: Exception: " + e;
				}

			} else {

				if (setCanvasMethod != null) {
					try {
						setCanvasMethod.invoke(null, c);
					} catch (Exception e) {
						String msg = "InitGLLIb: Calling SetAndroidCanvas had exception: " + e;

					}
				}
			}

		}
	}

	private void startEventThread() {
		Thread eventThread = new Thread(new EventThread(this));
		eventThread.start();
	}

	protected abstract void renderFrame(Graphics g);

	protected void onKeyPressed(int keyCode) {

	}

	protected void onKeyReleased(int keyCode) {

	}

	protected void onKeyRepeated(int keyCode) {

	}

	public boolean handlePointer(float x, float y) {
		return false;
	}

	@Override
	public boolean onKeyEvent(android.view.KeyEvent event) {

		// The handler is chosen on the first key event and kept for the life of the canvas.
		if (keyHandler == null) {

			keyHandler = createKeyHandler();

		}

		return keyHandler.onKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pointerHandler == null) {
			pointerHandler = createPointerHandler();
		}

		return pointerHandler.onTouchEvent(event);

	}

	public void onFocusLost() {

	}

	public void onFocusGained() {
	}

	public void onWindowFocusHook(boolean hasFocus) {
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		String msg = "Canvas.onWindowFocusChanged: " + hasWindowFocus;
		onStateChanged(0, hasWindowFocus);
	}

	/**
	 * Takes the default display's size unless setScreenSize overrode it. If context, window
	 * manager or display is missing, the previous values (initially -1) stay. It then recreates
	 * the back buffer when it is missing or differs from the screen size, recycling the old bitmap
	 * first. Example: 480x800 turning into 800x480 replaces the buffer with an 800x480 one.
	 */
	private void updateScreenSize() {

		Context context = AppUtils.getContext();

		if (context == null) {

			String msg = "Can't detect screen size. context is null!!! Using default: "
					+ screenWidth + "x" + screenHeight;
		} else {
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			if (manager == null) {
				String msg = "Can't detect screen size. windowManager is null!!! Using default: "
						+ screenWidth + "x" + screenHeight;

			} else {
				Display display = manager.getDefaultDisplay();

				if (display == null) {
					String msg = "Can't detect screen size. display is null!!! Using default: "
							+ screenWidth + "x" + screenHeight;
				} else {
					if (!sizeOverridden) {
						screenWidth = display.getWidth();
						screenHeight = display.getHeight();
					}

					String orientation = "orientation: " + display.getOrientation();
				}
			}
		}

		if (useBackBuffer && (backBuffer == null || screenWidth != backBuffer.getWidth() || screenHeight != backBuffer
				.getHeight())) {
			if (screenWidth > 0 && screenHeight > 0) {
				String msg = "Creating buffer " + screenWidth + ", " + screenHeight;

				if (backBuffer != null) {
					backBuffer.mBitmap.recycle();
					backBuffer.mBitmap = null;
					backBuffer = null;
				}

				if (useFixedBuffer) {
					backBuffer = Image.createBlank(bufferWidth, bufferHeight);
				} else {
					backBuffer = Image.createBlank(screenWidth, screenHeight);
				}
			} else if (backBuffer == null) {
				// Screen size unknown: render straight to the view
				useBackBuffer = false;
				String msg = "Can not Creating buffer " + screenWidth + ", " + screenHeight
						+ " ==> Not USE_BACKBUFFER";
			}
		}
	}

	@Override
	public void onSizeChanged(int width, int height) {
		String msg = "Canvas.onSizeChange: " + width + ", " + height;
		updateScreenSize();

		// Swap the dimensions when they don't match the configured orientation
		boolean swap = false;
		// Example: with sensorLandscape, a 480x800 report reaches onResized as 800x480;
		// orientations other than these two are passed through unchanged.
		if (DeviceConfig.orientation.compareTo("sensorLandscape") == 0) {
			swap = width < height;
		} else if (DeviceConfig.orientation.compareTo("portrait") == 0) {
			swap = width > height;
		}

		if (swap) {
			int temp = width;
			width = height;
			height = temp;
		}

		msg = "Canvas.onSizeChange: " + width + ", " + height + " orientation:"
				+ DeviceConfig.orientation;

		onResized(width, height);

	}

	@Override
	public int getHeight() {
		// -1 means the screen size is unknown, so the view's own measured height is used.
		if (screenHeight == -1) {
			return super.getHeight();
		} else {
			return screenHeight;
		}
	}

	@Override
	public int getWidth() {
		if (screenWidth == -1) {
			return super.getWidth();
		} else {
			return screenWidth;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (GameActivity.drawingDisabled) {
			return;

		}

		// Nothing to draw while paused unless rendering is forced
		if (renderState == 0 && !GameActivity.alwaysRender) {
			return;
		}

		if (!useBackBuffer) {
			bindCanvasToGLLib(canvas);
			Graphics g = new Graphics(canvas);
			renderFrame(g);
		} else {
			Graphics g = backBuffer.getGraphics();
			// Binding GLLib to the buffer's canvas makes its drawing land in the off-screen image
			// rather than on the view.
			bindCanvasToGLLib(g.canvas);

			if (GameActivity.alwaysRender) {
				renderFrame(g);
			} else {

				// Skip the first frame after regaining focus
				if (renderState == 1) {
					renderState++;
				} else if (renderState != 0) {
					renderFrame(g);
				}
			}

			if (scaled) {
				// save and restore keep the scale from carrying over to anything drawn on the
				// view's canvas after the buffer.
				canvas.save();
				canvas.scale(scaleX, scaleY);
			}

			if (backBuffer != null && backBuffer.mBitmap != null) {

				canvas.drawBitmap(backBuffer.mBitmap, offsetX, offsetY, paint);
			}

			if (scaled) {
				canvas.restore();
			}

			// Reset the clip to the whole buffer
			g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

		}

		if (!FrameHook.disabled && FrameHook.task != null) {
			FrameHook.task.run();
		}
	}

}
