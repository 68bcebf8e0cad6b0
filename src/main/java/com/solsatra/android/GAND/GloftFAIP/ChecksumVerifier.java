/*
 * Runs on a background thread started by IntegrityGuard.init. It reads a stored setting, unmasks
 * it with the guard's mask bytes and compares it with a checksum of an APK entry; on a mismatch it
 * marks the guard tampered and shows the warning, otherwise it saves the tz_param preference.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.game.GameActivity;

import com.solsatra.android.wrapper.ApkFileReader;
import com.solsatra.android.wrapper.AppUtils;

class ChecksumVerifier implements Runnable
{
	final IntegrityGuard guard;

	ChecksumVerifier( IntegrityGuard g )
	{
		guard = g;
	}

	@Override
	public void run()
	{
		String versionKeyValueStr = GameActivity.getSetting( GameActivity.settings, new String( guard.versionKey ) );
		// Stays 0 when the setting is missing or is not a number, so the comparison below then
		// expects a checksum of 0.
		long versionKeyValue = 0;

		try
		{
			if ( versionKeyValueStr != null )
			{
				versionKeyValue = Long.parseLong( versionKeyValueStr );
				versionKeyValue = versionKeyValue ^ guard.bytesToInt( guard.checksumBytes );
			}
		}
		catch ( NumberFormatException localNumberFormatException )
		{

		}

		if ( ApkFileReader.getInstance().getFileChecksum ( new String ( guard.classesFileName ) ) != versionKeyValue )
		{
			guard.tampered = true;
			guard.showWarning();
		}

		// Saving tz_param only after a passing check makes later showWarning calls honour the
		// saved game language.
		if ( guard.isTampered() == false )
		{
			AppUtils.savePreference( "tz_param", "yes", AppUtils.getContext().getPackageName() );
		}
	}
}
