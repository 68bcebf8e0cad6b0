/*
 * Runs on a background thread and works through the canvas's queue of focus events, oldest first.
 * A focus gain waits in 300 ms steps while the activity is locked. It then resumes the interrupt
 * handler, notifies the canvas and requests a redraw; a focus loss does the reverse. The thread
 * ends once it finds the queue empty.
 */
package app.canvas;

import app.game.GameActivity;

class EventThread implements Runnable {

	EventThread(GameCanvas canvas) {
		super();

		this.canvas = canvas;
	}

	final GameCanvas canvas;

	@Override
	public void run() {
		for (;;) {

			boolean hasFocus;
			synchronized (canvas.eventQueue) {
				if (canvas.eventQueue.size() == 0) {
					canvas.eventThreadRunning = false;
					break;
				}
				// Only peeks: the event stays at the head until it has been handled, so
				// onStateChanged still sees it as the first queued event.
				hasFocus = (Boolean) canvas.eventQueue.get(0);
			}

			if (hasFocus) {
				// Retry later while locked
				if (GameActivity.isLocked()) {
					try {
						Thread.sleep(300);
					} catch (Exception e) {

					}

					continue;
				}
			}

			if (hasFocus) {
				GameActivity.interruptHandler.resume();
				canvas.onFocusGained();
				canvas.postInvalidate();

				GameCanvas.renderState = 1;
			} else {
				canvas.onFocusLost();
				GameActivity.interruptHandler.pause();
				GameCanvas.renderState = 0;

			}

			synchronized (canvas.eventQueue) {
				canvas.eventQueue.remove(0);

				// Drop the rest when the newest event repeats the one just handled
				if (canvas.eventQueue.size() > 0) {
					Boolean nextEvent = ((Boolean) canvas.eventQueue.get(canvas.eventQueue.size() - 1));
					// Example: after handling true, the queue [false, true] has newest true, equal
					// to the handled state, so it is cleared and the pending false is dropped too.
					if (nextEvent.booleanValue() == hasFocus) {

						canvas.eventQueue.clear();
					}
				}
			}
		}
	}

}
