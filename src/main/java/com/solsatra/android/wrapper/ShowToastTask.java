package com.solsatra.android.wrapper;

import android.widget.Toast;

final class ShowToastTask implements Runnable {
	
	final String text;
	ShowToastTask(String val) {
		text = val;
	}

	@Override
	public void run() {
		// The previous toast is cancelled, so a new message replaces it instead of queueing behind
		// it.
		if (AppState.toast != null) {
			AppState.toast.cancel();
		}
		AppState.toast = Toast.makeText(AppState.getContext(), text, Toast.LENGTH_SHORT);
		AppState.toast.show();
	}
}
