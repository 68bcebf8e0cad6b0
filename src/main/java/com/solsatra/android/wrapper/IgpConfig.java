/*
 * Holds device, game and tracking values and substitutes them into promo URL templates in place of
 * #NAME# placeholders. initialize must run first: it picks template variants by
 * WindowOffsets.trackingMode and caches values from AppUtils, Build and GameActivity. buildUrl
 * recognises a template by exact match against hdLoadingUrl or redirUrl and fills the placeholders
 * that template uses; any other string gets the broad substitution. Spaces are stripped from every
 * result.
 */
package com.solsatra.android.wrapper;

import android.os.Build;

import app.game.GameActivity;

public class IgpConfig {

static String language;
static String country;
static String device;
static String firmware;
static String lineNumber;
static String carrier;
public static String gameName = "";
public static String sdkVersion = "";
public static String gameVersion = "";
public static String igpVersion = "2.3";
static String hdidfv;
static String googleAdId;
static String googleOptOut;
public static int timeoutMillis = 1500;
public static String hdLoadingUrl = "https://promo.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&g_ver=#VERSION#&line_number=#LINE_NUMBER#";
private static String redirUrl = "https://promo.example/redir/?from=#GAME#&op=#CARRIER#&game=#GAME#&ver=#VERSION#&lg=#LANG#&country=#COUNTRY#&d=#DEVICE#&f=#FIRMWARE#";

public static void initialize(GameActivity activity) {

	// A non-zero tracking mode switches both templates to variants with vendor-ID placeholders,
	// plus ad-ID and opt-out for the loading URL; buildUrl compares against these fields, so the
	// swap must precede any call.
	if(WindowOffsets.trackingMode != 0) {
		hdLoadingUrl = "https://promo.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&hdidfv=#HDIDFV#&g_ver=#VERSION#&line_number=#LINE_NUMBER#&google_adid=#GOOGLE_ADID#&google_optout=#GOOGLE_OPTOUT#";
		redirUrl="https://promo.example/redir/?from=#GAME#&op=#CARRIER#&game=#GAME#&ver=#VERSION#&lg=#LANG#&country=#COUNTRY#&d=#DEVICE#&f=#FIRMWARE#&hdidfv=#HDIDFV#";
	}
	
	if (WindowOffsets.trackingMode != 0) {
		// "HDIDFV" param
		hdidfv = AppUtils.getVendorId();
	}

	language = AppUtils.getDeviceLanguage();
	country = AppUtils.getDeviceCountry();
	
	device = Build.MANUFACTURER + "_" + Build.MODEL;
	firmware = Build.VERSION.RELEASE;
	
	carrier = WindowOffsets.carrier;
	gameName = GameActivity.gameName;
	sdkVersion = GameActivity.VERSION;
	gameVersion = GameActivity.gameVersion;

	// The IGP-VERSION app property, when present, overrides the default 2.3.
	if (activity.getAppProperty("IGP-VERSION") != null) {
		igpVersion = activity.getAppProperty("IGP-VERSION");
	}
	
	// "LINE_NUMBER" param
	lineNumber = AppUtils.getLineNumber();
}

/**
 * Matching is by exact string equality, so a template built elsewhere falls to the last branch
 * even if it reads the same as a known one.
 */
public static String buildUrl(String url)
{
	String finalUrl;
	
	if (url.compareTo(hdLoadingUrl) == 0) {
		
		// Only this branch encrypts the line number via AesHelper; the others insert it as is.
		String encryptedLineNumber = AesHelper.encrypt(lineNumber);
		
		// Re-read so a locale change since initialize shows in the loading URL; the other branches
		// use the cached values.
		language = AppUtils.getDeviceLanguage();
		country = AppUtils.getDeviceCountry();
		
		// The ad ID and opt-out status are fetched on every call; String.replace throws
		// NullPointerException if any replacement is null, such as hdidfv when initialize ran with
		// tracking off.
		if (WindowOffsets.trackingMode != 0) {
			googleAdId = AppUtils.getGoogleAdId();
			googleOptOut = Integer.toString(AppUtils.getGoogleOptOutStatus());

		    finalUrl = url.replace("#GAME#", gameName)
				   			  .replace("#COUNTRY#", country)
				   			  .replace("#LANG#", language)
				   			  .replace("#VERSION#", gameVersion)
				   			  .replace("#DEVICE#", device)
				   			  .replace("#FIRMWARE#", firmware)
				   			  .replace("#HDIDFV#", hdidfv)
				   			  .replace("#IGP_VERSION#", igpVersion)
				   			  .replace("#LINE_NUMBER#", encryptedLineNumber)
				   			  .replace("#GOOGLE_ADID#", googleAdId)
				   			  .replace("#GOOGLE_OPTOUT#", googleOptOut)
				   			  .replace(" ", "");
		}
		else {
			finalUrl = url.replace("#GAME#", gameName)
	  			   		.replace("#COUNTRY#", country)
	  			   		.replace("#LANG#", language)
	  			   		.replace("#VERSION#", gameVersion)
	  			   		.replace("#DEVICE#", device)
	  			   		.replace("#FIRMWARE#", firmware)
	  			   		.replace("#IGP_VERSION#", igpVersion)
	  			   		.replace("#LINE_NUMBER#", encryptedLineNumber)
	  			   		.replace(" ", "");
		}
		
		// Added only on this branch, the one that encrypts the line number.
		finalUrl = finalUrl + "&enc=1";
	}
	else if (url.compareTo(redirUrl) == 0) {
		
		if(WindowOffsets.trackingMode != 0) {
			finalUrl = url.replace("#GAME#", gameName)
					.replace("#COUNTRY#", country)
					.replace("#LANG#", language)
					.replace("#VERSION#", gameVersion)
					.replace("#DEVICE#", device)
					.replace("#FIRMWARE#", firmware)
					.replace("#HDIDFV#", hdidfv)
					.replace("#CARRIER#", carrier)
					.replace(" ", "");
		} else {
		finalUrl = url.replace("#GAME#", gameName)
				.replace("#COUNTRY#", country)
				.replace("#LANG#", language)
				.replace("#VERSION#", gameVersion)
				.replace("#DEVICE#", device)
				.replace("#FIRMWARE#", firmware)
				.replace("#CARRIER#", carrier)
				.replace(" ", "");
		}
	}
	else {
		 // Fallback for any other template: fills the union of placeholders, with the line number
		 // unencrypted and no ad-ID fields.
		 if(WindowOffsets.trackingMode != 0) {
			 finalUrl = url.replace("#GAME#", gameName)
		    			   .replace("#COUNTRY#", country)
		    			   .replace("#LANG#", language)
		    			   .replace("#VERSION#", gameVersion)
		    			   .replace("#DEVICE#", device)
		    			   .replace("#FIRMWARE#", firmware)
		    			   .replace("#HDIDFV#", hdidfv)
	    			       .replace("#IGP_VERSION#", igpVersion)
	    			       .replace("#LINE_NUMBER#", lineNumber)
	    			       .replace("#CARRIER#", carrier)
	    			       .replace(" ", "");
		 } else {
		finalUrl = url.replace("#GAME#", gameName)
	    			   .replace("#COUNTRY#", country)
	    			   .replace("#LANG#", language)
	    			   .replace("#VERSION#", gameVersion)
	    			   .replace("#DEVICE#", device)
	    			   .replace("#FIRMWARE#", firmware)
	    			   .replace("#IGP_VERSION#", igpVersion)
	    			   .replace("#LINE_NUMBER#", lineNumber)
	    			   .replace("#CARRIER#", carrier)
	    			   .replace(" ", "");
		 }
	}
	
	return finalUrl;
}

public static void startBackground(int timeout)
{
	new Thread(new BackgroundTask()).start();
}

public static void startBackgroundDefault()
{
	startBackground(2);
}

}
