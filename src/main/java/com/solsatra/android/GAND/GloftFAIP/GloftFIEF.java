/*
 * Launcher activity for the game. It keeps a single GameController in a static field, which is
 * created and initialised once and then resumed on each start.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.ScreenManager;
import app.game.GameActivity;

public class GloftFIEF extends GameActivity {
	public GloftFIEF() {
		// Publishes this instance for the GameController constructor in startGame.
		instance = this;
	}
	
	public static GloftFIEF instance = null;
	public static GameController controller = null;
	
	@Override
    public void startGame() {
		// Only the first start builds and initialises the controller.
		if (controller == null) {
			controller = new GameController(instance, ScreenManager.attach(instance));
			controller.init();
		}
		controller.resume();
    }
	
	@Override
    protected void pauseGame() {	
		// Depends on startGame having run first.
		controller.pause();
    }
	
	@Override
    public void resetGame(boolean unconditional) {
    	if (controller != null) {
    		// Reset runs only once a controller exists.
    		GameController.reset();
    		GLLib.stateIndex = -1;
    	}
    }
}
