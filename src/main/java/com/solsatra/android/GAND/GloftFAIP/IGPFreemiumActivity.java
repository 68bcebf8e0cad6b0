/*
 * Shows a full-screen dialog whose WebView loads a promotion page, with the page address built
 * from device, locale, network and game details and then encrypted. showOverlay sets the shared
 * flags and posts a show task to the UI thread. onCreate reads the screen size, creates the root
 * layout and the WebView, configures it through setupWebView, and then calls loadPage, which fills
 * the URL placeholders, encrypts the query and lays out the views. Static fields such as instance,
 * langIndex, overlayShown and hasFocus are shared by static and instance code. The open*Url
 * methods hand links to other apps, falling back to browser links where a rewrite exists, and
 * closeOverlay tears the view down and restores immersive mode.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Locale;

import app.core.canvas.DialogCallback;
import app.core.canvas.InterruptibleDialog;
import app.game.GameActivity;
import com.solsatra.android.wrapper.AesHelper;
import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.ImmersiveModeHelper;

public class IGPFreemiumActivity extends InterruptibleDialog
{
	/**
	 * Each constructor overwrites this, so it always points at the most recently built dialog;
	 * setupWebView reads its context for the JavaScript bridge.
	 */
	public static IGPFreemiumActivity instance = null;
	/**
	 * Set to true by showOverlay and loadPage, and cleared by resetView when the overlay closes.
	 */
	public static boolean overlayShown = false;

	/**
	 * While true, the back key leaves the overlay open instead of calling closeOverlay.
	 */
	public static boolean dismissLocked = false;
	public static boolean hasFocus = false;

	/**
	 * Position shared by the four resource-id arrays and languageCodes; loadPage stores the index
	 * it is given here, and showLoadingMessage reads it.
	 */
	public static int langIndex = 0;
	public static boolean isTablet = false;
	public static String gameCode = "TEST";

	private static int screenWidth = 800;
	private static int screenHeight = 480;

	/**
	 * Parallel to languageCodes by position (20 entries each), as are buttonIds, titleIds and
	 * iconIds; showLoadingMessage resolves messageIds[langIndex] through getString.
	 */
	public static int[] messageIds = { 
		2131231607, 2131231609, 2131231608, 2131231610, 2131231611, 2131231615, 2131231615,
		2131231612, 2131231614, 2131231613, 2131231616, 2131231618, 2131231617, 2131231607,
		2131231607, 2131231620, 2131231622, 2131231619, 2131231621, 2131231623
	};

	public static int[] buttonIds = { 
		2131231624, 2131231626, 2131231625, 2131231627, 2131231628, 2131231632, 2131231632,
		2131231629, 2131231631, 2131231630, 2131231633, 2131231635, 2131231634, 2131231624,
		2131231624, 2131231637, 2131231639, 2131231636, 2131231638, 2131231640
	};

	public static int[] titleIds = {
		2131231641, 2131231643, 2131231642, 2131231644, 2131231645, 2131231649, 2131231649,
		2131231646, 2131231648, 2131231647, 2131231650, 2131231652, 2131231651, 2131231641,
		2131231641, 2131231654, 2131231656, 2131231653, 2131231655, 2131231657
	};

	public static int[] iconIds = {
		2131231658, 2131231660, 2131231659, 2131231661, 2131231662, 2131231666, 2131231666,
		2131231663, 2131231665, 2131231664, 2131231667, 2131231669, 2131231668, 2131231658,
		2131231658, 2131231671, 2131231673, 2131231670, 2131231672, 2131231674
	};

	/**
	 * Inserted into the lg query parameter in place of LANG; positions 5 and 6 both map to BR.
	 */
	public static String[] languageCodes = { 
		"EN",
		"DE",
		"FR",
		"IT",
		"SP",
		"BR",
		"BR",
		"JP",
		"CN",
		"KR",
		"RU",
		"TR",
		"PL",
		"CZ",
		"NL",
		"TH", 
		"VI",
		"AR",
		"ID",
		"ZT"
	};

	/**
	 * onWindowFocusChanged dereferences this whenever focus is gained, so it must be set before
	 * the dialog window can receive focus.
	 */
	static InterruptibleDialog shownDialog = null;
	private Display display;

	private boolean paused = false;

	private RelativeLayout overlayLayout = null;
	private VideoView videoView = null;
	private boolean videoPlaying = false;
	private boolean backHandled = false;
	RelativeLayout rootLayout;

	/**
	 * Upper-case tokens are placeholders that loadPage swaps for real values with plain,
	 * case-sensitive substring replacement, so the lower-case os=android parameter is left
	 * untouched.
	 */
	private String baseUrl = "https://igp.portal.example/redir/premium/hdpremium.php?"
				 				+ "from=GAME_CODE" 
				 				+ "&country=COUNTRY_DETECTED" 
				 				+ "&lg=LANG"
				 				+ "&udid=UDIDPHONE"
				 				+ "&hdidfv=HDIDFV"
				 				+ "&androidid=ANDROIDID"
				 				+ "&d=DEVICE"
				 				+ "&f=FIRMWARE" 
				 				+ "&game_ver=VERSION" 
				 				+ "&os=android" 
				 				+ "&igp_rev=1006" 
				 				+ "&conn=CONNSPEED";
	private String currentUrl = "";

	private String signalUrl = "https://signal.example";
	private String infoUrl = "https://igp.portal.example/redir/android/index.php?page=gameinformation";
	private String redirectUrl = "https://igp.portal.example/redir/?from=";
	String pendingUrl = null;
	WebView webView;

	DialogCallback callback = null;

	/**
	 * Registers the new dialog as the static instance before anything else can read it.
	 */
	public IGPFreemiumActivity(Context context, int theme)
	{
		super(context, theme);
		IGPFreemiumActivity.instance = this;
	}

	/**
	 * Posts to the game activity's UI thread, so callers on any thread can show the text.
	 */
	private void showText(String text)
	{
		AppUtils.getActivity().runOnUiThread(new ProgressDialogShowTask(this, text));
	}

	/**
	 * Starts the view intent only when at least one activity resolves it; otherwise the call does
	 * nothing and throws nothing.
	 */
	final void openUrl(String url)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(intent != null && AppUtils.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0)
		{
			AppUtils.getActivity().startActivity(intent);
		}
	}

	final void openAmazonUrl(String url)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(AppUtils.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0)
		{
			AppUtils.getActivity().startActivity(intent);
		}
		else
		{
			if(url.contains("www.amazon.com"))
			{
				try
				{
					Uri uri = Uri.parse(url.replaceAll("amzn://", "http://"));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppUtils.getActivity().startActivity(browserIntent);
				}
				catch (Exception e) {}
			}
		}
	}

	final void openMarketUrl(String url)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(AppUtils.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0)
		{
			AppUtils.getActivity().startActivity(intent);
		}
		else
		{
			try
			{
				Uri uri = Uri.parse(url.replaceAll("market://details", "https://play.google.com/store/apps/details").replaceAll("market://search", "https://play.google.com/store/search"));
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppUtils.getActivity().startActivity(browserIntent);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Uses the store app's launch intent when that package is installed, passing a collab action
	 * and a product URI as bytes, e.g. productId 123 gives PRODUCT_VIEW/123/0; without the package
	 * it opens a short web link ending in the product id.
	 */
	final void openSktCollab(String productId)
	{
		String pkgId = "com.skt.skaf.A000Z00040";

		Intent intent = AppUtils.getActivity().getPackageManager().getLaunchIntentForPackage(pkgId);
		Intent startIntent = null;
		if(intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName(pkgId, "com.skt.skaf.A000Z00040.A000Z00040");
			intent.setAction("COLLAB_ACTION");
			String exportUri = "PRODUCT_VIEW/" + productId + "/0";
			intent.putExtra("com.skt.skaf.COL.URI", exportUri.getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			startIntent = intent;
		}
		else
		{
			startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tsto.re/" + productId));
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		AppUtils.getActivity().startActivity(startIntent);
	}

	// mobile subtypes that only newer API levels know about
	private boolean isNetworkSubtypeFast(int networkType) 
	{
		// add neccesary cases for other fast networks
		if (Build.VERSION.SDK_INT >= 8 && networkType == TelephonyManager.NETWORK_TYPE_IDEN) 
		{
			return false;
		} 
		else if (Build.VERSION.SDK_INT >= 9 && networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) 
		{
			return true;
		} 
		else
		{
			// EHRPD and LTE count as fast only on API 11 or later and HSPAP only on API 13 or
			// later; any other subtype falls through to false.
			if (Build.VERSION.SDK_INT >= 11) 
			{
				if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD) 
				{
					return true;
				} 
				else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) 
				{
					return true;
				}
			}
			if (Build.VERSION.SDK_INT >= 13 && networkType == TelephonyManager.NETWORK_TYPE_HSPAP) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets GameActivity.overlayState to 1, which onStop resets to 0, before posting the dialog
	 * show to the UI thread.
	 */
	public static void showOverlay()
	{
		GameActivity.overlayState = 1;
		IGPFreemiumActivity.overlayShown = true;
		AppUtils.getActivity().runOnUiThread(new DialogShowTask());
	}

	/**
	 * Needs webView and rootLayout to exist already, since it configures the first and passes the
	 * second to the bridge; onCreate creates both before calling it.
	 */
	private void setupWebView()
	{
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setWebChromeClient(new ConsoleSilencingChromeClient(this));
		webView.setWebViewClient(new GameWebViewClient(this));
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		// An alpha of 1 out of 255 makes the page background almost fully transparent, so the
		// dimmed root layout shows through.
		webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
		webView.setVerticalScrollbarOverlay(true);
		// Page scripts reach the ViewContainer object under the global name Android.
		webView.addJavascriptInterface(new ViewContainer(this, IGPFreemiumActivity.instance.getContext(), rootLayout), "Android");

		if (Build.VERSION.SDK_INT >= 19) 
		{
			// From API 19 the wide viewport is turned on, overriding the false set above.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
		}

		// enable webview storage support
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes the WebView fetch every page from the network instead of its cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Hardware layers on API 19 and later, software layers on API 11 to 18, and the default
		// below that.
		if (Build.VERSION.SDK_INT >= 19) 
		{
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		else if (Build.VERSION.SDK_INT>10)
		{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (Build.VERSION.SDK_INT >= 21) 
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (Build.VERSION.SDK_INT >= 17) 
		{
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}

	/**
	 * Clears overlayShown first; when a video is playing, the root layout is put back before
	 * playback stops, and errors on that path are ignored. Removing the WebView is posted to the
	 * UI thread.
	 */
	private void resetView()
	{
		IGPFreemiumActivity.overlayShown = false;
		if(this.videoPlaying && this.videoView != null)
		{
			try {
				this.videoPlaying = false;
				this.setContentView(rootLayout);
				this.videoView.stopPlayback();
				this.videoView = null;
			}catch(Exception ex){
			}
		}

		if(this.webView != null)
		{
			AppUtils.getActivity().runOnUiThread(new WebViewRemover(this));
		}
	}

	final void showLoadingMessage()
	{
		this.showText(AppUtils.getActivity().getString(messageIds[langIndex]));
	}

	final void hideLoadingMessage()
	{
		AppUtils.getActivity().runOnUiThread(new ProgressDialogDismissTask(this));
	}

	/**
	 * Steps run in order: reset, dismiss, then on API 19 or later restore immersive full-screen
	 * flags on the game activity. Any exception ends the sequence silently, so later steps may be
	 * skipped.
	 */
	public void closeOverlay()
	{
		try{
			this.resetView();
			this.dismiss();
			if(android.os.Build.VERSION.SDK_INT >= 19)
			{
				ImmersiveModeHelper.enableImmersiveMode(AppUtils.getActivity());
				AppUtils.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}catch(Exception ex){}
	}

	/**
	 * Wi-Fi always counts as fast. Mobile is judged by subtype, and any other connection type, or
	 * no connection at all, counts as slow. For example, LTE is not listed in the switch, so it
	 * reaches the default case and isNetworkSubtypeFast returns true on API 11 or later.
	 */
	public boolean isNetworkFast(){
		// Get network information
		boolean isFast = false;
		ConnectivityManager cm = (ConnectivityManager) AppUtils.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) 
		{
			int networkType = netInfo.getType();
			int networkSubType = netInfo.getSubtype();

			if (networkType == ConnectivityManager.TYPE_WIFI) 
			{
				isFast = true;
			} 
			else if (networkType == ConnectivityManager.TYPE_MOBILE) 
			{
				switch (networkSubType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						isFast = false;
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						isFast = false;
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						isFast = false;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						isFast = true;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						isFast = true;
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						isFast = false;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						isFast = true;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						isFast = true;
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						isFast = true;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						isFast = true;
						break;
					// Unknown
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					default:
						isFast = this.isNetworkSubtypeFast(networkSubType);
						break;
				}
			} 
			else 
			{
				isFast = false;
			}
		}

		return isFast;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		Window w = getWindow();
		// Lets the dialog window lay out over the whole screen, including system decor areas.
		w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR 
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS 
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
					WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR 
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS 
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );

		// Without an application context the dialog closes at once and builds no views.
		if(AppUtils.getContext() == null)
		{
			this.closeOverlay();
		}
		else
		{
			this.display = ((WindowManager) AppUtils.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// The local copy shadows the static field and is reset to 0 when out of range, e.g. 25
			// becomes 0.
			int langIndex = IGPFreemiumActivity.langIndex;
			gameCode = GameActivity.readConfig(this,"GAME-IGP-CODE");
			
			if(langIndex < 0 || langIndex >= languageCodes.length)
			{
				langIndex = 0;
			}
			
			// Tablets also lock the game activity to portrait; both branches store the current
			// display size in the static fields.
			if(IGPFreemiumActivity.isTablet)
			{
				AppUtils.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				this.screenHeight = this.display.getHeight();
				this.screenWidth = this.display.getWidth();
			}
			else
			{
				this.screenHeight = display.getHeight();
				this.screenWidth = this.display.getWidth();
			}

			// Order matters: both views must exist before setupWebView, and loadPage then adds the
			// WebView to rootLayout.
			rootLayout = new RelativeLayout(this.getContext());
			webView = new WebView(this.getContext());
			this.setupWebView();
			this.setContentView(rootLayout);

			if(langIndex >= 0 && langIndex <= languageCodes.length)
				loadPage(langIndex, gameCode);
			else
				loadPage(0, gameCode);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
				event.startTracking();
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU)
			return false;
		return true;
	}

	/**
	 * Back is always consumed. With no video playing and backHandled set, it calls the page's
	 * onBackPressed script; otherwise the overlay closes unless dismissLocked is true.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if(!this.videoPlaying)
				{
					if(this.backHandled && this.webView != null)
					{
						this.webView.loadUrl("javascript:onBackPressed()");
					}
					else if(!IGPFreemiumActivity.dismissLocked)
					{
						this.closeOverlay();
					}
				}
				else if(!dismissLocked)
				{
					this.closeOverlay();
				}
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with showOverlay, which set the state to 1.
		GameActivity.overlayState = 0;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Stored in the static field; each time focus is gained, the immersive full-screen flags
		// are applied again on shownDialog.
		IGPFreemiumActivity.hasFocus = hasFocus;

		if(IGPFreemiumActivity.hasFocus)
		{
			IGPFreemiumActivity.shownDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Builds the encrypted page URL, arranges the views and starts loading. The static langIndex
	 * must already hold a valid index, because the LANG lookup reads the static field that is set
	 * here.
	 */
	void loadPage(int lang, String gameCode)
	{		
		this.hasFocus = true;
		IGPFreemiumActivity.overlayShown = true;
		IGPFreemiumActivity.langIndex = lang;

		String udid = AppUtils.getDeviceId();

		String country = Locale.getDefault().getCountry();
		String device = Build.MANUFACTURER + "_" + Build.MODEL;
		String firmware = Build.VERSION.RELEASE;
		String vendorId = AppUtils.getVendorId();

		if(device.toLowerCase().contains("kindle") && udid.length() <= 1)
		{
			Settings.Secure.getString(AppUtils.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// The UDIDPHONE and ANDROIDID parameters end up empty, because udid is cleared here and
		// ANDROIDID is replaced with an empty string below.
		udid = "";

		baseUrl = AppUtils.prepareUrl(baseUrl);
		currentUrl = baseUrl.replace("LANG", languageCodes[langIndex]);
		currentUrl = currentUrl.replace("GAME_CODE", gameCode);
		currentUrl = currentUrl.replace("COUNTRY_DETECTED", country);
		currentUrl = currentUrl.replace("ANDROIDID", "");
		currentUrl = currentUrl.replace("UDIDPHONE", udid);
		currentUrl = currentUrl.replace("HDIDFV", vendorId);
		currentUrl = currentUrl.replace("DEVICE", device);
		currentUrl = currentUrl.replace("FIRMWARE", firmware);
		currentUrl = currentUrl.replace("VERSION", GameActivity.gameVersion);
		currentUrl = currentUrl.replace("CONNSPEED", this.isNetworkFast() ? "fast" : "slow");
		// Appended after the placeholder swaps, so its value is never touched by them.
		currentUrl += "&google_optout=" + AppUtils.getGoogleOptOutStatus();

		// Strips spaces left by device or firmware values, e.g. a model containing "Tab S" becomes
		// "TabS".
		currentUrl = currentUrl.replaceAll(" ", "");		
		Display display = ((WindowManager) AppUtils.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		currentUrl += "&width=" + display.getWidth();
		currentUrl += "&height=" + display.getHeight();

		// baseUrl contains a single question mark, so parts[1] is the whole query string unless a
		// substituted value added another one.
		String parts[] = currentUrl.split("[?]");
		// The plain query is replaced by one encrypted data parameter, e.g. host/path?from=X&lg=EN
		// becomes host/path?data=<encrypted>&enc=1.
		currentUrl = parts[0] + "?data=" + AesHelper.encrypt(parts[1]) + "&enc=1";

		// On API 11 and 12 the stored height drops by 48 px; on other versions, devices whose name
		// contains kindle lose 20 px.
		if (android.os.Build.VERSION.SDK_INT == 11 || android.os.Build.VERSION.SDK_INT == 12)
			screenHeight = screenHeight - 48;
		else
		{
			if(device.toLowerCase().contains("kindle"))
				screenHeight = screenHeight - 20;
		}

		// now use the webview
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		// Tablets get a vertical layout with a 25 dp translucent strip above the WebView
		// container; other devices place the WebView directly in the root.
		if(IGPFreemiumActivity.isTablet)
		{
			LinearLayout headerLayout = new LinearLayout(AppUtils.getContext());
			LinearLayout webViewLayout = new LinearLayout(AppUtils.getContext());
			LinearLayout view = new LinearLayout(AppUtils.getContext());
			
			// Converts 25 dp to pixels for this screen, e.g. a density of 2.0 gives 50 px.
			int headerHeightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					25, AppUtils.getActivity().getResources().getDisplayMetrics());

        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.MATCH_PARENT, headerHeightPx);

			view.setBackgroundColor(Color.parseColor("#80000000"));
			headerLayout.setOrientation(LinearLayout.VERTICAL);
			headerLayout.addView(view, lp);

			webViewLayout.addView(webView, params);

			headerLayout.addView(webViewLayout, params);
			rootLayout.addView(headerLayout, params);
			rootLayout.requestFocus();
		}
		else
		{
			rootLayout.addView(webView, params);
		}
		
		// #80000000 is black at 128 of 255 alpha, so the game stays half visible behind the page.
		rootLayout.setBackgroundColor(Color.parseColor("#80000000"));
		this.setContentView(rootLayout, params);

		webView.loadUrl(currentUrl);
	}
}
