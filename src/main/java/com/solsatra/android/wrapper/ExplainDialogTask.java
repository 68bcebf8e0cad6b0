package com.solsatra.android.wrapper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Explains the denied permissions in the chosen language (a row of GamePermission.localeResourceIds:
 * one text per permission, then the retry and quit buttons). Retry asks again; quit, like Back,
 * ends the app.
 */
class ExplainDialogTask implements Runnable, DialogInterface.OnClickListener {
	/** The permissions in the order of their texts in a row. */
	static final List<String> explained = Arrays.asList(Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.SEND_SMS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA);
	static final int RETRY = 6, QUIT = 7;

	final GamePermission screen;
	final String[] permissions;

	ExplainDialogTask(GamePermission screen, String[] permissions) {
		this.screen = screen;
		this.permissions = permissions;
	}

	@Override
	public void run() {
		int[] texts = GamePermission.localeResourceIds[GamePermission.languageIndex];
		StringBuilder message = new StringBuilder();
		for (String permission : permissions) {
			message.append(message.length() > 0 ? "\n\n" : "").append(screen.getString(texts[explained.indexOf(permission)]));
		}
		new AlertDialog.Builder(screen)
				.setMessage(message)
				.setPositiveButton(screen.getString(texts[RETRY]), this)
				.setNegativeButton(screen.getString(texts[QUIT]), new FinishOnClickListener())
				.setOnCancelListener(new FinishOnCancelListener())
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.requestOnUiThread(permissions);
	}
}
