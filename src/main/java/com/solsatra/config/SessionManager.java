/*
 * Process-wide singleton that passes tracking calls to a GlotTrackingManager kept in a static
 * field. create must run before any instance method is used, because getInstance returns null
 * until then and every method uses the bridge directly.
 */
package com.solsatra.config;

import com.solsatra.android.GAND.GloftFAIP.GlotTrackingManager;

/**
 * Inherits the static network settings from NetworkConfig.
 */
public class SessionManager extends NetworkConfig {
	
	protected SessionManager() {
		
	}

	protected static SessionManager instance = null;
	
	protected static GlotTrackingManager bridge = null;
	
	/**
	 * The arguments are used only on the first call; later calls ignore them and return the
	 * existing instance.
	 */
	public static SessionManager create(String appId, String igpCode, String anonId, String eventsJson, String dataCenter) {
		if(SessionManager.instance == null) {
			SessionManager.instance = new SessionManager();
			SessionManager.bridge = GlotTrackingManager.getInstance(appId, igpCode, anonId, eventsJson, dataCenter);
		}
		return SessionManager.instance;
	}
	
	public static SessionManager getInstance() {
		return SessionManager.instance;
	}
	
	public int tick() {
		return SessionManager.bridge.tick();
	}
	
	/**
	 * Both dispatch methods go to the bridge's addEvent, with object or string arguments.
	 */
	public void dispatchObjects(int type, Object args[]) {
		SessionManager.bridge.addEvent(type, args);
	}
	
	public void dispatchStrings(int type, String args[]) {
		SessionManager.bridge.addEvent(type, args);
	}
	
	public boolean isTrackingLocked() {
		return SessionManager.bridge.isTrackingLocked();
	}
	
	/**
	 * start, pause and shutdown correspond to the bridge's resume, pause and destroy callbacks.
	 */
	public void start() {
		SessionManager.bridge.onResume();
	}
	
	public void pause() {
		SessionManager.bridge.onPause();
	}
	
	public void shutdown() {
		// The singleton and the bridge stay set afterwards.
		SessionManager.bridge.onDestroy();
	}
}
