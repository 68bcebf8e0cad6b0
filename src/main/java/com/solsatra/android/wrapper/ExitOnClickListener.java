/*
 * Dialog click listener that ends the process whichever button is pressed.
 */
package com.solsatra.android.wrapper;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener{

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(0);	
	}
}
