/*
 * Lazily created singleton that starts a one-time background integrity check and, when that check
 * flags the app, opens ActivityMessage with a localized warning. init spawns a ChecksumVerifier
 * thread once; the verifier sets tampered and calls showWarning. showWarning picks a string id
 * from languageStringIds using the saved game language, or else the device language mapped by
 * toGameLanguage. The activity is captured from AppUtils.getContext on the first getInstance call,
 * so that context must be an Activity at that moment.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.content.Intent;

import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.DeviceConfig;

import java.nio.ByteBuffer;

public class IntegrityGuard
{
	private static IntegrityGuard instance = null;
	private static Activity activity;
	private boolean started = false;
	/**
	 * Byte tables that ChecksumVerifier turns into Strings: the name of the setting holding the
	 * masked value, and the APK entry whose checksum is computed.
	 */
	byte[] versionKey = {82, 69, 86, 73, 83, 73, 79, 78, 45, 50, 52, 48, 56};
	byte[] classesFileName = {99, 108, 97, 115, 115, 101, 115, 46, 100, 101, 120};
	// XOR mask applied to the stored checksum (placeholder)
	byte[] checksumBytes = {0, 0, 0, 0};
	public final int expectedChecksum = 276856832;
	boolean tampered = false;
	
	/**
	 * Warning string resource ids indexed by the result of AppUtils.getLanguageIndex; the array
	 * holds 23 entries, so any index used must stay below 23.
	 */
	public static int[] languageStringIds =
		{
			2131231728,
			2131231730,
			2131231729,
			2131231731,
			2131231732,
			2131231738,
			2131231739,
			2131231733,
			2131231735,
			2131231734,
			2131231740,
			2131231742,
			2131231741,
			2131231728,
			2131231728,
			2131231744,
			2131231746,
			2131231743,
			2131231745,
			2131231747,
			2131231736,
			2131231737,
			2131231748
		};


	public static IntegrityGuard getInstance()
	{
		if ( instance == null )
		{
			instance = new IntegrityGuard();
			activity = (Activity)AppUtils.getContext();
		}

		return instance;
	}

	private IntegrityGuard()
	{

	}

	public boolean isTampered()
	{
		return tampered;
	}

	/**
	 * The device's language as the game's language code (the warning and the premium overlay take their
	 * language index from it).
	 */
	public static String toGameLanguage( String deviceLanguage )
	{
		// Case-insensitive remaps of device codes to game codes; unmatched codes are returned
		// unchanged. deviceLanguage must be non-null. Example: "pt" becomes "br" only when the
		// device country is "br".
		if ( deviceLanguage.equalsIgnoreCase( "j" + "a" ) )
		{
			deviceLanguage = "j" + "p";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "c" + "h" ) )
		{
			deviceLanguage = "z" + "h";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "i" + "n" ) )
		{
			deviceLanguage = "i" + "d";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "e" + "s" ) )
		{
			deviceLanguage = "s" + "p";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "k" + "o" ) )
		{
			deviceLanguage = "k" + "r";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "e" + "c" ) )
		{
			deviceLanguage = "e" + "s" + "_" + "l" + "a" + "t" + "a" + "m";
		}
		else if ( deviceLanguage.equalsIgnoreCase( "p" + "t" ) && AppUtils.getDeviceCountry().equalsIgnoreCase( "b" + "r" ) )
		{
			deviceLanguage = "b" + "r";
		}

		// Runs after the chain, so both "zh" and "ch" end as "sc" unless the country is "tw",
		// where they stay "zh".
		if ( deviceLanguage.equalsIgnoreCase( "z" + "h" ) && !AppUtils.getDeviceCountry().equalsIgnoreCase( "t" + "w" ) )
		{
			deviceLanguage = "s" + "c";
		}

		return deviceLanguage;
	}

	public void showWarning()
	{
		int languageIndex = 0;
		String packageName = AppUtils.getContext().getPackageName();
		String saveGameLang = AppUtils.loadPreference( "save_game_language", "", packageName );
		String tamperedParam = AppUtils.loadPreference( "tz_param", "", packageName );

		// The saved game language counts only once tz_param exists, which ChecksumVerifier writes
		// after a passing check; before that the device language is used.
		if ( tamperedParam.isEmpty() )
		{
			saveGameLang = "";
		}

		String msg = "Game language saved: = " + saveGameLang;

		String deviceLanguage = AppUtils.getDeviceLanguage();

		if ( saveGameLang.isEmpty() )
		{
			msg = "Device language: " + deviceLanguage;

			deviceLanguage = toGameLanguage( deviceLanguage );

			String msg2 = "Converted device language: " + deviceLanguage;

			languageIndex = AppUtils.getLanguageIndex( deviceLanguage );

			// A negative index, meaning the language was not found, falls back to entry 0. Only
			// this branch clamps; the saved-language branch passes its index straight to the
			// array.
			if ( languageIndex < 0 )
			{
				languageIndex = 0;
			}

			msg2 = "Language index: " + languageIndex;
		}
		else
		{
			languageIndex = AppUtils.getLanguageIndex( saveGameLang );
			msg = "Language index: " + languageIndex;
		}

		String warningMessage = AppUtils.getActivity().getString( languageStringIds[languageIndex] );

		Intent intent = new Intent( activity, ActivityMessage.class );
		intent.putExtra( "warning_message", warningMessage );
		intent.putExtra( "orientation", DeviceConfig.orientation );

		activity.startActivity( intent );
	}

	public void init()
	{
		if ( !started )
		{
			started = true;

			ChecksumVerifier verifier = new ChecksumVerifier( this );
			Thread thread = new Thread( verifier );
			thread.start();
		}
	}

	public int bytesToInt( byte[] bytes )
	{
		// Packs up to four bytes big-endian, ByteBuffer's default order, into an int; missing
		// bytes stay zero, so {1, 2} gives 0x01020000. The absolute put leaves position 0, so
		// getInt reads from the start.
		ByteBuffer buffer = ByteBuffer.allocate( 4 );

		for ( int i = 0; i < bytes.length; i++ ) {
		    buffer.put( i, bytes[i] );
		}

		return buffer.getInt();
	}
}
