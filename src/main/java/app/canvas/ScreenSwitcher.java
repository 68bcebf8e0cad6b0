package app.canvas;

/**
 * Runs on the UI thread: shows the current screen's view, marks the manager ready and posts the
 * runnable that waited for it.
 */
class ScreenSwitcher implements Runnable
{
	private final ScreenManager manager;

	ScreenSwitcher(ScreenManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		Screen screen = ScreenManager.currentScreen;
		manager.activity.setContentView(screen.getView());
		screen.getView().requestFocus();
		ScreenManager.ready = true;
		if (ScreenManager.pendingRunnable != null)
		{
			screen.postRunnable(ScreenManager.pendingRunnable);
			ScreenManager.pendingRunnable = null;
		}
	}
}
