package com.solsatra.android.wrapper;

/**
 * Asks the system for the permissions; the answer comes to GamePermission.onRequestPermissionsResult.
 */
class PermissionRequestTask implements Runnable {
	final GamePermission screen;
	final String[] permissions;

	PermissionRequestTask(GamePermission screen, String[] permissions) {
		this.screen = screen;
		this.permissions = permissions;
	}

	@Override
	public void run() {
		screen.requestPermissions(permissions, 0);
	}
}
