/*
 * Keeps one static manager, rebound to the latest GameActivity on each attach, plus the current
 * Screen; attach must come before setScreen, which uses the activity to post a ScreenSwitcher on
 * the UI thread.
 */
package app.canvas;

import com.solsatra.android.wrapper.AppUtils;

import app.game.GameActivity;

public class ScreenManager
{
public static boolean ready = false;
static Screen currentScreen = null;
private static ScreenManager instance = null;
public static Runnable pendingRunnable = null;
static public boolean enabled = true;	
GameActivity activity;
	
public static ScreenManager attach(GameActivity act)
{
	if(instance==null)
	instance = new ScreenManager();
	instance.activity=act;
	
	return instance;
}	
public Screen getCurrentScreen()
{
	return currentScreen;
}

public void setScreen(Screen scr)
{
	Screen oldScr = currentScreen;
	if(scr!=null)
	{
		currentScreen = scr;
		activity.runOnUiThread(new ScreenSwitcher(this));
	}
	if(oldScr!=null)
	{
		GameActivity act = (GameActivity)AppUtils.getContext();
		act.closeOptionsMenu();
	}

}

public void runWhenReady(Runnable r)
{
    if(ready)
    {
        if(currentScreen!=null)
            currentScreen.postRunnable(r);
    }
    else
        pendingRunnable = r;
}

}
