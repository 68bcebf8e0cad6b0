/*
 * Gate activity that checks the game license on a background thread before launching the game.
 * onCreate stores system services and reads product properties into LicenseManager's static
 * fields, then builds the manager. The first onStart in a process starts the thread, and later
 * starts just finish. The thread posts DrmInitTask, then accepts a stored license, or else
 * restores one and saves it. On success it dismisses the dialog and starts the game activity. On
 * failure it shows the license screen and idles while the back key or onStop calls exitApp to end
 * the process.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.game.GameActivity;
import com.solsatra.android.wrapper.AppUtils;

import java.util.ArrayList;

/**
 * Activity that checks the DRM license before launching the game.
 */

public class SolsatraDRM extends Activity implements Runnable {

	/**
	 * Set in onCreate; getStringId, getViewId, showProgress and launchMain go through it, so they
	 * need onCreate to have run.
	 */
	static SolsatraDRM instance;
	/**
	 * Static and cleared after the first thread launch, so a later onStart in the same process
	 * finishes this activity instead of checking again.
	 */
	static boolean started = true; 
	/**
	 * True from onStart until the success path in run clears it; onStop reads it to decide whether
	 * to exit.
	 */
	static boolean running = false;
	
	ProgressDialog progressDialog;
	public static TelephonyManager telephonyManager;
	
	protected LicenseManager licenseManager = null;
	
	private boolean licensed = false;
	
	private ArrayList layoutList;
	
	public View.OnClickListener clickListener = new LicenseClickListener(this);

	public SolsatraDRM() {
		PrefsHelper.setContext(this);
	}
	
	/**
	 * getIdentifier returns 0 when no layout has that name.
	 */
	public int getLayoutId(String name)
	 {
		return this.getResources().getIdentifier(name, "layout", this.getPackageName());
	 }
	
	/**
	 * Goes through the static instance, not this object.
	 */
	public int getStringId(String name)
	{
		return instance.getResources().getIdentifier(name, "string", instance.getPackageName());
	}
	
	public int getViewId(String name)
	 {
		return instance.getResources().getIdentifier(name, "id", instance.getPackageName()); 
	 }

	/**
	 * Show Layout
	 */
	public void showLayout(final int layout)
	{
		// sets up the layout dialog on the UI thread
		setLayoutList(new ArrayList());
		getLayoutList().clear();
		getApplicationContext();
		// checkLicense calls this from the worker thread, so the dialog setup must be posted to
		// the UI thread.
		runOnUiThread
		(
			new LicenseDialogSetup(this, layout)
		);
	}

	public void showLicenseLayout()
	{
		showLayout(getLayoutId("gloftdrm_layout_license_info"));
	}
	public void setLayoutList(ArrayList layoutList)
	{
		this.layoutList = layoutList;
	}


	public ArrayList getLayoutList()
	{
		return layoutList;
	}
	
	static boolean debug = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.init(this);
		// Published in GameActivity's static field.
		GameActivity.powerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
		instance = this;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// These statics are filled in before the LicenseManager is constructed two lines below.
		LicenseManager.productId = GameActivity.getAppProperty(this, "GAME-PRODUCT-ID");
		LicenseManager.igpCode = GameActivity.getAppProperty(this, "GAME-IGP-CODE");		
		LicenseManager.gameVersion = GameActivity.getAppProperty(this, "MIDlet-Version");
		
		licenseManager = new LicenseManager(this);
		// Puts the window in full screen and keeps the screen on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_FULLSCREEN| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes to exitApp, which ends the process, so the super call below matters in
		// practice only for other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			exitApp();
		}

		return super.onKeyDown(keyCode, event);
	}

	void exitApp()
	{
		// Checks for the character "3" anywhere in the SDK string, so "3", "13" and "23" all take
		// System.exit.
		if (Build.VERSION.SDK.indexOf( "3") >=0)
		{
			System.exit(0);
		}
		else
		{
			int sdkversion = 0;
			try
			{
				// Read by reflection; any failure leaves 0, which falls through to System.exit.
				sdkversion = Build.VERSION.class.getField("SDK_INT").getInt(null);

			}
			catch (SecurityException e)
			{
			}
			catch (NoSuchFieldException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			// ECLAIR_MR1 is API 7, so API 8 or higher kills the process by its own pid; for
			// example, "8" kills it while "13" already took the first branch.
			if (sdkversion > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else
			{
				System.exit(0);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	public String getString(String idName)
	{
		String text = null;
		// getIdentifier yields 0 for an unknown name, and the method then returns null.
		int id = getResources().getIdentifier(idName, "string", getPackageName());
		if(id!=0)
		{
			text = getResources().getString(id);
		}
		return text;
	}

	@Override
	protected void onStart() {
		super.onStart();
		running = true;
		// Only the first start in a process runs the check.
		if (started) {
			// Launch drm thread here...
			Thread thread = new Thread(this);
			thread.start();
			started = false;
		} else {
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen while the check is running or after it fails ends the app; after
		// approval this does nothing.
		if (running && !GameActivity.licenseApproved) {
				exitApp();
		}
	}

	public void run() 
	{
		// Runs once per process, because the started flag limits the thread to one launch.
		Looper.prepare();
		// Posted without waiting, so the license check below runs alongside the UI setup.
		runOnUiThread(
			new DrmInitTask(this)
		);
		
		licensed = checkLicense();
		if(!licensed)
		{
			postLicenseView();
			// On failure the thread never returns; the process ends through exitApp from the back
			// key or onStop.
			while(true)
			{
				// keeps the thread alive while the license screen is shown
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) {
				}
			}
		}
		
		// running is cleared before launchMain finishes this activity, so the onStop that follows
		// does not exit.
		postLicenseView();
		running = false;
		launchMain();
	}

	public static void launchMain()
	{
		Intent intent = new Intent();
		// The target class is the package name plus LicenseChecker.startSuffix; for example,
		// "com.x" with ".Main" gives "com.x.Main".
		intent.setClassName(instance.getPackageName(), instance.getPackageName()+LicenseChecker.startSuffix);
		instance.startActivity(intent);
		instance.finish();
	}

	/**
	 * Post license view
	 */
	private void postLicenseView()
	{
		runOnUiThread(new DialogDismisser(this));
	}

	private boolean checkLicense()
	{
		
		// Order matters: a stored valid license wins, then a restore is tried and saved if it
		// works, and otherwise the error code is kept and the license screen is shown.
		licensed = licenseManager.isLicenseValid();
		
		if(!licensed)
		{
			licensed = licenseManager.restoreLicense();
			if(!licensed)
			{
				errorCode = licenseManager.getErrorCode();
				showLicenseLayout();
				return false;
			}
			else
			{
				licenseManager.saveLicense();
			}
		}
		// Reached only when a license is valid or was restored.
		GameActivity.licenseApproved = true;
		return true;
	}
	
	final void showProgress()
	{
		// Built once and reused; later calls only restyle it and show it again.
		if (progressDialog == null)
		{	
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new BlockBackKeyListener(this));
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Uses the name-based lookup above, so a missing string gives a null message.
		progressDialog.setMessage(instance.getString("CHECKING_LICENSE"));
		progressDialog.show();
	}
	
	/**
	 * Stays 0 until a failed check copies the manager's error code.
	 */
	int errorCode = 0;
	
	public String formatString(int strId, String strMacro, String strToAdd)
	{
		// Activity's own id-based lookup; every occurrence of the macro is replaced, so "Need
		// {SIZE} MB" with "20" gives "Need 20 MB".
		String text = getString(strId);
		if(strMacro==null)
		{
			strMacro="{SIZE}";
		}
		
		text = text.replace(strMacro, strToAdd);
		return text;
	}
}
