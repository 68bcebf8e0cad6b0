/*
 * Collects analytics events for the game, builds each one as JSON from a per-type descriptor,
 * stamps it with a token, timestamps and session fields, and hands it to an EventQueue that an
 * EventSender drains. The first getInstance call creates the single instance and runs initialize,
 * which reads the app id, debug config, device data and the saved time, marker and install files,
 * then queues the launch and device events. tick() must be called regularly. It advances play time
 * and server time, runs spam checks, and drives a small state machine that loads the data center
 * config, obtains a gdid and a fed token, and then queues send requests. onPause, onResume and
 * onDestroy persist time data and the session marker, and a resume at least three seconds into a
 * session starts a new session.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import app.game.GameActivity;

import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.NativeUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NetworkConfig, which supplies readTimeoutMs, retryDelayMs, useCompression, enableUpload
 * and the message limits logged in initialize.
 */
public class GlotTrackingManager extends NetworkConfig {

	/**
	 * Holds six longs (48 bytes) in the order saveTimeData writes them and loadTimeData reads
	 * them: timeMarker, serverTime, totalPlayTime, saveOpenTime, sysTime, systemTime.
	 */
	private byte[] timeBuffer = new byte[8 * 6];
	/**
	 * After loading, holds only the "events" member of the descriptor JSON. It is keyed by the
	 * event id as a string, and each entry has a "params" array plus optional "dis", "batch_size",
	 * "pointcut_batch_size" and "prio" keys.
	 */
	protected JSONObject eventDescriptors;
	protected DataCenterConfig dataCenterConfig;
	protected EventQueue eventQueue;
	protected EventSender eventSender;

	/**
	 * Millisecond countdown that tick decrements in STATE_DEFAULT. Setting it to -1 makes the next
	 * tick try to send at once.
	 */
	protected int nextSendTimer;
	/**
	 * Used both as the reset value for nextSendTimer and as the period of the spam check.
	 */
	protected int networkSendInterval;
	/**
	 * Accumulates tick deltas. When it reaches networkSendInterval, checkEventSpam runs and this
	 * resets to 0.
	 */
	private int spamCheckTimer;
	/**
	 * Milliseconds accumulated from tick deltas. It is persisted in the marker file and reported
	 * as "gt" in seconds.
	 */
	private int gameTime;

	/**
	 * shouldSendNow refuses to send while blockedFlag is set. While blockedFromServer is set,
	 * addEvent drops events and addBatchedEvent reports success without queuing.
	 */
	protected boolean blockedFlag = false;
	protected boolean blockedFromServer = false;
	protected boolean extraTrackingFlag = false;

	/**
	 * Set by the debug config key INSTANTMODE. It forces nextSendTimer to -1 after each event,
	 * resume or batched add, and it turns off spam counting.
	 */
	protected boolean instantMode = false;

	/**
	 * States of the tick switch. DEFAULT counts down and queues sends, INIT_GDID starts
	 * gdidManager, RETRY_GDID updates it every tick until a gdid arrives, and WAIT_FEDTOKEN waits
	 * for a fed access token before returning to DEFAULT.
	 */
	protected static final int STATE_DEFAULT = 0;
	private static final int STATE_INIT_GDID = 1;
	private static final int STATE_RETRY_GDID = 2;
	private static final int STATE_WAIT_FEDTOKEN = 3;

	private int state = STATE_DEFAULT;
	private boolean paused = false;
	private boolean trackingAllowed = true;
	/**
	 * Refreshed by shouldSendNow from network availability. While true, requestServerTime does
	 * nothing.
	 */
	private boolean offline;
	/**
	 * Becomes true once the data center config yields an ETS url other than "0". At that point
	 * dataCenterConfig is set to null.
	 */
	protected boolean configLoaded = false;
	/**
	 * Set true as the last step of initialize and false in onDestroy. While false, addEvent
	 * rejects every event except 51905.
	 */
	private boolean started = false;
	/**
	 * Incremented by each getPlatformToken call and stored at offset 0 of the marker file, so
	 * tokens keep rising across launches.
	 */
	private long tokenCounter;
	/**
	 * Written once to glot_install_info when that file is missing, otherwise read back from it.
	 */
	private long installTimeValue = 0L;
	private long installSeqValue = 0L;

	private String osBuild;
	private String osVersion = "";
	private boolean rooted = false;

	/**
	 * Not assigned in this class, so it keeps its default; shouldSendNow and tick still read it.
	 */
	private boolean sendingPaused;
	/**
	 * Set true on pause and destroy and saved in the marker file. If the marker read at launch
	 * still shows false, the previous session did not close, and the launch event carries crash
	 * detection 100005.
	 */
	private boolean sessionClosed;
	/**
	 * markerState, markerValueA and markerValueB are only round-tripped through the marker file
	 * here, at offsets 29, 13 and 21.
	 */
	private int markerState = 0;
	protected long markerValueA = -1L;
	protected long markerValueB = -1L;

	/**
	 * Seconds. The value 0 means unknown; otherwise it is advanced locally from elapsed time and
	 * replaced whenever a server response is applied.
	 */
	protected long serverTime;
	/**
	 * Server time before the latest response, used by applyStsResponse to measure the jump.
	 */
	private long previousServerTime;
	/**
	 * systemTime comes from NativeUtils.getClockMillis and sysTime from the wall clock. Both are
	 * in seconds and refreshed by readClocks.
	 */
	private long systemTime;
	private long sysTime;
	/**
	 * The wall-clock seconds stored by the previous save. It survives readClocks and is used to
	 * size the gap after a reboot.
	 */
	private long sysTimeMarker;
	/**
	 * elapsedRealtime at the start of the current session. ses_t and the gdid update time are
	 * measured from it.
	 */
	private long saveOpenTime;

	/**
	 * totalPlayTime, timeBetweenSessions and timeSpent are kept in seconds.
	 */
	private long totalPlayTime;
	private long timeBetweenSessions;
	private long timeSpent;

	/**
	 * Launch code chosen by initTimers for a first launch, a relaunch or a reboot, with separate
	 * codes on an emulator.
	 */
	private int launchType;
	/**
	 * Set once a server time response has been applied. While it is false, tick asks for the
	 * server time again before each send.
	 */
	private boolean stsUpdated;
	/**
	 * elapsedRealtime at the last update, in milliseconds. It is persisted and compared with the
	 * current uptime at launch to classify the launch.
	 */
	private long timeMarker = -1L;
	/**
	 * Sub-second remainder of elapsed milliseconds that has not yet been added to the second
	 * counters.
	 */
	private long pendingMillis;
	/**
	 * Milliseconds since the last periodic saveTimeData. Time data is saved once this reaches
	 * 5000.
	 */
	long periodicTime;

	/**
	 * Version string from parseSettings, with any lowercase letters of the suite version appended.
	 * Every event carries it as "ver".
	 */
	private static String gameVersion;
	private String sdkVersion;

	private String anonId;
	private int sessionId;
	private String deviceManufacturerCode = "";
	private String deviceAnonCode = "";
	private String deviceSerialCode = "";
	private String deviceCode = "";
	private String injectedIgp = "N/A";

	private int channelId;
	/**
	 * Parsed from the app id. It is also the seed of the key used by encryptPayload and
	 * decryptPayload.
	 */
	private static int ggi;
	private String macAddress;
	private String vendorId;
	private String downloadCode;

	private int networkCode;
	private int crmCode;

	/**
	 * Per-type count of events added since the last spam check.
	 */
	private static HashMap<Integer, Integer> eventTypeCounts;
	/** More events of one type between two spam checks are reported as spam. */
	static int maxEventsOfOneType = 100;
	/** The shortest interval between two sends, in ms; the remote config can't go below it. */
	static int minNetworkSendInterval = readTimeoutMs;
	private static String igpCode;

	private String deviceIdentifier;
	private String appId;

	/**
	 * The single manager. Once set it is never cleared, not even by onDestroy.
	 */
	private static GlotTrackingManager instance = null;
	protected static String etsUrl = "";
	/**
	 * The request currently in flight, or null when none is pending.
	 */
	private EventUploader serverTimeRequest;
	/**
	 * Wall-clock milliseconds of the last server time request. The value 0 means no request has
	 * been made yet.
	 */
	private long lastServerTimeRequest;
	private GlobalDeviceIdManager gdidManager;
	private String gdidServiceUrl = null;
	private String gdid = null;
	private String fedAccessToken = null;
	private boolean runningOnEmulator = false;
	private static String staticAnonId = "";
	/**
	 * When false, STATE_WAIT_FEDTOKEN returns straight to DEFAULT without waiting.
	 */
	private static boolean fedTokenReady = true;
	private boolean timeReset = false;
	/**
	 * While true, onResume neither increments sessionId nor queues launch events. The first
	 * qualifying resume sets it back to false.
	 */
	private static boolean smsDemoBuild = false;

	/**
	 * Prefix that marks a string as encrypted. decryptString strips it, and validateEvent adds it
	 * to encrypted params.
	 */
	private static final String ENCRYPT_HEADER = "JavaGLOTv3Encrypted";

	/**
	 * Events that addEvent still accepts while the manager is paused.
	 */
	private static final int[] allowedEventIds = { 165062, 51852, 51806, 51814, 51816, 51907, 51927, 205737, 51909, 209318, 180437, 187101,
		193503, 193595, 193597, 51854, 171435, 222353, 222356, 219672, 219666, 209296, 235901, 235900, 235899, 235898,
		225261, 254523, 255057 };

	/**
	 * Instances are created through getInstance.
	 */
	protected GlotTrackingManager() {
	}

	/**
	 * Only the first call creates and initializes the manager. Later calls ignore their arguments
	 * and return the existing instance, even after onDestroy, so initialize never runs twice. An
	 * anonId with control characters is rejected and left null, so getAnonId later reports "0".
	 * instance is assigned before initialize runs because loadDebugConfig reads the session id
	 * through getInstance().
	 */
	public static GlotTrackingManager getInstance(String appId, String igp, String anonId, String eventsJson, String dataCenter) {
		if (instance == null) {
			AppUtils.ensureInitialized();
			instance = new GlotTrackingManager();
			igpCode = igp;
			eventTypeCounts = new HashMap<Integer, Integer>();

			if (!instance.started) {
				if (!FileUtils.containsControlChars(anonId))
					instance.anonId = anonId;
				else {
					FileUtils.logDebug("anonID contains control characters!");
				}
				instance.initialize(appId, eventsJson, dataCenter);
			}
		}

		return instance;
	}

	/**
	 * Returns null until the other overload has been called.
	 */
	public static GlotTrackingManager getInstance() {
		return instance;
	}

	protected String getAppId() {
		return appId;
	}

	/**
	 * Splits the app id on ':'. With exactly six pieces the first is skipped, so ggi and the
	 * version are pieces 2 and 3; any other count uses pieces 1 and 2. For example,
	 * "x:123:1.2.0:y:z" gives ggi 123 and version "1.2.0", and "p:x:123:1.2.0:y:z" gives the same.
	 * The id needs at least three pieces and a numeric ggi piece. The method always returns true.
	 */
	private boolean parseSettings(final String appId) {
		final String[] pieces = appId.split(":");

		int start = 0;
		if (pieces.length == 6) {
			start = 1;
		}
		ggi = Integer.parseInt(pieces[start + 1]);
		gameVersion = pieces[start + 2];

		// append the lowercase letters of the suite version to the game version
		final String suiteVersion = GameActivity.suiteVersion;
		// For example, version "1.2.0" with suite version "2.1B" becomes "1.2.0b", because only a
		// to z survive after lowercasing.
		if (suiteVersion != null) {
			final String lower = suiteVersion.toLowerCase();
			for (int i = lower.length(), j = 0; j < i; j++) {
				final char c = lower.charAt(j);
				if (isLowerAlpha(c))
					gameVersion += c;
			}
		}

		return true;
	}

	private boolean isLowerAlpha(char c) {
		return (c >= 'a' && c <= 'z');
	}

	/**
	 * Returns true only if the text parses and has an "events" member, which then replaces the
	 * whole object. If the member is missing, the whole parsed object stays. If parsing fails, the
	 * previous value, null on first use, stays.
	 */
	private boolean loadEventsDescriptor(final String eventsDescriptor) {
		try {
			eventDescriptors = new JSONObject(eventsDescriptor);
			if (eventDescriptors.has("events")) {
				eventDescriptors = eventDescriptors.getJSONObject("events");
			} else {
				FileUtils
				.logError("eventParameters in incorrect format. Please add the correct setup file or tracking WILL NOT WORK \n");
				return false;
			}

			return true;
		} catch (final JSONException e) {
			FileUtils
			.logError("eventParameters in incorrect format. Please add the correct setup file or tracking WILL NOT WORK (2)\n");
		}

		return false;
	}

	/**
	 * The order matters. initTimers sets launchType before the launch event needs it. The marker
	 * read restores sessionId and sessionClosed before they are used. The queue and sender are
	 * created before any event is added. Finally sessionClosed is saved as false, so a session
	 * that ends without pause or destroy is reported as a crash on the next launch. Error events
	 * raised inside initTimers come before eventQueue exists, so they are built but not queued.
	 */
	private int initSessionState(final String eventsJson) {
		configLoaded = false;
		initTimers();

		int markerStatus = readSessionMarker();
		// The stored session id plus one. Without a marker file, sessionId starts at 0, so the
		// first session is 1.
		sessionId++;
		eventQueue = new EventQueue(instance);
		eventSender = new EventSender(instance);
		HestiaConfigManager.getConfigFromFile();
		if (!loadEventsDescriptor(eventsJson))
			sendErrorEvent(131754,
					"[Manager]: Events descriptor could not be acquired! Game provided invalid eventsJSON parameter!", "N/A");

		sendLaunchEvent(markerStatus);
		sessionClosed = false;
		saveMarker();
		return markerStatus;
	}

	/**
	 * Linear scan of allowedEventIds.
	 */
	private boolean isAllowedEventId(int id) {
		boolean isAllowed = false;

		for (int i = 0; i < allowedEventIds.length; i++) {
			if (allowedEventIds[i] == id) {
				isAllowed = true;
				break;
			}
		}

		return isAllowed;
	}

	/**
	 * Returns before started is set when vendorId is null or empty, which leaves the manager
	 * without a queue or sender. After that point the steps run in dependency order: the debug
	 * config and device values first, then the app id is parsed (ggi is needed for encryption),
	 * then the session state, and finally the automatic events.
	 */
	private void initialize(final String appId, final String eventsJson, final String dataCenter) {
		if (started) {
			return;
		}

		// Sends are spaced by readTimeoutMs, but the first attempt comes after retryDelayMs.
		networkSendInterval = readTimeoutMs;
		nextSendTimer = retryDelayMs;
		state = STATE_DEFAULT;
		// Runs first so that file logging, the log level and instantMode are in place before the
		// log lines and events below.
		loadDebugConfig();
		sdkVersion = "Binary/330";
		deviceIdentifier = getEmptyDeviceId();
		vendorId = AppUtils.getVendorId();
		if (vendorId == null || vendorId.equals("")) {
			FileUtils.logError("Initialize !!!!!!!!!!!!!! Using ETSv2 but has wrong HDIDFV.");
			return;
		}
		macAddress = getDeviceMac();
		downloadCode = getDownloadCode();
		deviceCode = AppUtils.getDeviceCode();
		this.appId = appId;
		channelId = getChannelId();

		parseSettings(this.appId);
		FileUtils.log(
				"**************************************** GLOTv3 Initialize **********************************************",
				1);
		FileUtils.log("GLOTv3 VERSION: 330", 1);
		FileUtils.log("Max number of events per message: " + maxEventsPerMessage, 1);
		FileUtils.log("Max lengh of one message: " + maxMessageLength, 1);
		FileUtils.log("Valid time (day) of serverconfig: " + serverConfigValidDays, 1);
		FileUtils.log("Connection retry: " + maxRetries, 1);
		FileUtils.log("Default time to connect to server: " + readTimeoutMs, 1);
		FileUtils.log("Time to connect to server the first time after game start: " + retryDelayMs, 1);
		FileUtils.log("Request timeout: " + requestTimeoutMs, 1);
		FileUtils.log("Using game ggi: " + ggi, 1);
		FileUtils.log("Using game version: " + gameVersion, 1);
		FileUtils.log("Using device mac: " + macAddress, 1);
		FileUtils.log("Using PHD device identifier for vendor: "
				+ (vendorId == null || vendorId == "" ? "N/A" : vendorId), 1);
		FileUtils.log("Using device identifier: " + deviceIdentifier, 1);
		FileUtils.log("Using Download Code: " + downloadCode, 1);
		FileUtils.log("Using IGP Code: " + igpCode, 1);
		FileUtils.log("Using Injected IGP Code: " + getInjectedIgp(), 1);
		FileUtils.log("Using ETS version: " + "ETSv2", 1);
		gdidManager = new GlobalDeviceIdManager();
		// Called here to set offline before initTimers asks for the server time.
		shouldSendNow();
		// Detected before initSessionState because the launch codes depend on it.
		runningOnEmulator = EmulatorDetector.isRunningOnEmulator();
		initSessionState(eventsJson);
		// Install info is written only when the file is missing (-100), not when reading it failed
		// (-101).
		if (readInstallInfo() == -100) {
			saveInstallInfo();
		}
		// tick polls dataCenterConfig until it yields an ETS url.
		dataCenterConfig = new DataCenterConfig(this.appId, dataCenter);
		eventQueue.getConfigFromFile();
		eventSender.getConfigFromFile();

		networkCode = getNetworkCode();
		crmCode = getCrmCode();

		// send automatic event
		updateDeviceInfo();

		// Device event 51905 with the twelve values in descriptor order. addEvent accepts this id
		// even though started is still false.
		addEvent(51905, new Object[] { Integer.valueOf(crmCode), deviceManufacturerCode, deviceAnonCode,
				"Android", deviceSerialCode, osBuild, Integer.valueOf(trackingAllowed ? 1 : 0),
				injectedIgp, osVersion, "330", Integer.valueOf(rooted ? 1 : 0), Integer.valueOf(networkCode) });
		addAutomaticEvent(51922, 0, 0, 0);
		// Set last, so addEvent refuses other events until setup has finished.
		started = true;
	}

	/**
	 * Sets "count" to 1, fills the uuid and session fields (type 2 items get no token or
	 * timestamps) and queues the item. A descriptor param whose key is missing from the item's
	 * data throws, which is logged and returns false. While blockedFromServer is set, it returns
	 * true without queuing.
	 */
	private boolean addBatchedEvent(final JsonItem item) {
		if (blockedFromServer)
			return true;

		if (item == null) {
			return false;
		}
		try {
			final int id = item.id;
			final JSONObject pushEv = new JSONObject();
			final JSONObject data = item.json.getJSONObject("data");
			final JSONObject eventDesc = eventDescriptors.getJSONObject("" + id);
			final JSONArray params = eventDesc.getJSONArray("params");
			final int n = params.length();
			for (int i = 0; i < n; i++) {
				// With compression, descriptor params name their data key with "k", otherwise with
				// "p".
				final String key = params.getJSONObject(i).getString(useCompression ? "k" : "p");
				final Object value = data.get(key);
				if (value instanceof Integer) {
					pushEv.put(key, ((Integer) value).intValue());
				} else if (value instanceof Float) {
					pushEv.put(key, ((Float) value).floatValue());
				} else {
					pushEv.put(key, value.toString());
				}
			}

			data.put("count", 1);
			fillEventFields(item);

			FileUtils.logDebug("Add new batched event " + id + ": " + item.toString());
			eventQueue.add(item, true, false);

			return true;
		} catch (final Exception e) {
			FileUtils.logError("PUSH BATCH EVENT" + e.getMessage());
		}
		return false;
	}

	/**
	 * A status of -100 (no marker file) means a first launch: gameTime is reset and the
	 * first-launch code is sent with detection 100006. Any other status uses the launchType from
	 * initTimers. If the marker says the previous session never closed, the detection becomes
	 * 100005 and time_spent is 0. A broken marker (-101) also ends up here with sessionClosed
	 * still false, so it counts as a crash. Returns true only for a crash.
	 */
	private boolean sendLaunchEvent(int markerStatus) {
		boolean isCrash = false;
		int crashDetection = 100006;
		if (markerStatus == -100) {
			gameTime = 0;
			if (!runningOnEmulator) {
				this.addAutomaticEvent(51856, 0, 100002, crashDetection);
			} else {
				this.addAutomaticEvent(51856, 0, 343551, crashDetection);
			}
		} else {
			if (!sessionClosed) {
				FileUtils.log(
						"CRASH DETECED ***************** GENERATE AUTOMATIC BI CRASHED EVENT *****************",
						1);
				timeSpent = 0;
				crashDetection = 100005;
			}

			this.addAutomaticEvent(51856, 0, launchType, crashDetection);
			isCrash = crashDetection == 100005;
		}

		return isCrash;
	}

	/**
	 * Fetched from AgentProvider on demand and fetched again on each call while it is still empty.
	 */
	public static String getStaticAnonId() {
		if (staticAnonId == null || staticAnonId.equals("")) {
			staticAnonId = AgentProvider.getOptionalToken();
		}

		return staticAnonId;
	}

	private long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * A fresh Random each call, giving 1 to 999999 inclusive.
	 */
	public int randomNonce() {
		return new Random().nextInt(999999) + 1;
	}

	/**
	 * A token with control characters is ignored and the previous one kept.
	 */
	private void updateFedAccessToken() {
		String newToken = AgentProvider.getUserAgent();
		if (!FileUtils.containsControlChars(newToken))
			fedAccessToken = newToken;
		else {
			FileUtils.logDebug("m_fedAccessToken contains cotrol characters!");
		}
	}

	public static int getGgi() {
		return ggi;
	}

	private String getEmptyDeviceId() {
		return "";
	}

	/**
	 * Meta-data "IAP-EnableCRM" equal to "1" gives 238952, "0" gives 238951, and anything else, or
	 * no entry, gives 0.
	 */
	private int getCrmCode() {
		int code = 0;
		String enableCrm = GameActivity.getMetaData(AppUtils.getContext(), "IAP-EnableCRM");
		if (enableCrm != null) {
			if (enableCrm.equals("1")) {
				code = 238952;
			} else if (enableCrm.equals("0")) {
				code = 238951;
			}
		}

		return code;
	}

	private String getDeviceMac() {
		return null;
	}

	// requests the server time, at most once every three minutes
	private void requestServerTime() {
		if (! offline) {
			// At most one request per 180000 ms. The timestamp is updated even when a previous
			// request is still running and no new connect happens.
			if (lastServerTimeRequest == 0 || System.currentTimeMillis() - lastServerTimeRequest >= 180 * 1000) {
				lastServerTimeRequest = System.currentTimeMillis();
				// A pending uploader is reused rather than replaced.
				if (serverTimeRequest == null) {
					serverTimeRequest = new EventUploader();
				}

				if (!serverTimeRequest.isRunning()) {
					serverTimeRequest.connect(System.getProperty("tracking.time.url", "https://vgold.example"), "/locate/auth");
				}
			}
		}
	}

	private void refreshServerTime() {
		requestServerTime();
	}

	/**
	 * Returns true once the request has finished with response bytes, and records the current
	 * serverTime so applyStsResponse can measure the jump. A finished request without bytes is
	 * closed and dropped, so a later requestServerTime builds a new one.
	 */
	private boolean isServerTimeReady() {
		boolean ready = false;
		if (serverTimeRequest != null && !serverTimeRequest.isRunning()) {
			if (serverTimeRequest.responseBytes != null) {
				previousServerTime = serverTime;
				ready = true;
			} else {
				serverTimeRequest.closeConnection();
				serverTimeRequest = null;
			}
		}
		return ready;
	}

	/**
	 * serverDate is in milliseconds and is stored as seconds. For example, previous 1000 and new
	 * 1060 add 60 s to both timeBetweenSessions and totalPlayTime. The jump is skipped when there
	 * was no previous server time (below 1) or the launch was a first launch.
	 */
	private void applyStsResponse() {
		long sts = serverTimeRequest.serverDate / 1000L;
		serverTimeRequest.reset();
		serverTimeRequest = null;
		serverTime = sts;
		long difference = serverTime - previousServerTime;
		FileUtils.logDebug("Get new STS  " + serverTime);
		stsUpdated = true;
		if (previousServerTime < 1L) {
			previousServerTime = 0L;
		} else if (launchType != 100002 && launchType != 343551) {
			FileUtils.logDebug("Get new STS. Time different with old value: " + difference);
			timeBetweenSessions += difference;
			totalPlayTime = difference + totalPlayTime;
		}
	}

	/**
	 * Restores the saved times and classifies the launch by comparing current uptime with the
	 * saved timeMarker. For example, with saved marker 50000 ms, saveOpenTime 20000 ms and uptime
	 * now 110000 ms, this is a relaunch (100003): timeBetweenSessions is 60, timeSpent is
	 * 30000/1000 + 1 = 31, and serverTime and totalPlayTime each grow by 60. A marker of 0 means
	 * no saved file, i.e. a first launch, and uptime below the marker means a reboot.
	 */
	private boolean initTimers() {
		long idleTime = elapsedRealtime();

		serverTime = 0;
		stsUpdated = false;
		timeMarker = 0;
		totalPlayTime = 0;
		systemTime = 0;
		sysTime = 0;
		sysTimeMarker = 0;

		// restore time
		loadTimeData();

		readClocks();

		if (idleTime >= timeMarker) {
			if (timeMarker > 0) {
				if (!runningOnEmulator) {
					launchType = 100003;
				} else launchType = 343555;
				// not first launch. adjust serverTime due to idle time
				long idle = idleTime - timeMarker;
				timeBetweenSessions = idle / 1000;
				if (saveOpenTime > 0) {
					timeSpent = (timeMarker - saveOpenTime) / 1000 + 1;
				}

				idle /= 1000;
				if (serverTime > 0) {
					serverTime += idle;
				}
				totalPlayTime = idle + totalPlayTime;
			} else {
				// first launch
				if (!runningOnEmulator) {
					launchType = 100002;
				} else launchType = 343551;
				timeBetweenSessions = 0;
				saveOpenTime = 0;
				timeSpent = 0;
				serverTime = 0;
				// On a first launch, play time starts at the uptime in seconds.
				totalPlayTime = idleTime / 1000;
				FileUtils.logDebug("FIRST LAUNCH DETECTED !!!!!!!!!!!!!!!!");
			}
		} else {
			// uptime went backwards (device rebooted)
			timeReset = true;
			if (!runningOnEmulator) {
				launchType = 106370;
			} else launchType = 350116;

			// After a reboot only the uptime since boot is known. For example, 30000 ms gives
			// timeBetweenSessions 30.
			timeBetweenSessions = idleTime / 1000;
			if (timeMarker > 0 && saveOpenTime > 0) {
				timeSpent = (timeMarker - saveOpenTime) / 1000 + 1;
			}

			long idle = idleTime / 1000;
			if (serverTime > 0) {
				serverTime += idle;
			}
			totalPlayTime = idle + totalPlayTime;
		}

		// start getting real time from server
		refreshServerTime();

		// Both markers move to now, and the result is saved at once so a crash later in this
		// session keeps the session start.
		timeMarker = idleTime;
		saveOpenTime = idleTime;
		saveTimeData();
		return true;
	}

	/**
	 * Returns the milliseconds since the last call and moves timeMarker forward. A negative uptime
	 * falls back to a 50 ms step.
	 */
	private int updateElapsedTime() {
		int delta;
		long t = elapsedRealtime();
		if (t < 0) {
			delta = 50;
			timeMarker += delta;
		} else {
			delta = (int) (t - timeMarker);
			timeMarker = t;
		}

		// update server time
		pendingMillis += delta;
		if (pendingMillis >= 1000) {
			if (serverTime > 0) {
				serverTime += (pendingMillis / 1000);
			} else {
				requestServerTime();
			}

			totalPlayTime += (pendingMillis / 1000);
			periodicTime += pendingMillis;
			pendingMillis = pendingMillis % 1000;

			if (periodicTime >= 5000L) {
				saveTimeData();
				periodicTime = 0L;
			}

		}
		readClocks();

		// A server response is applied and saved as soon as it arrives.
		if (isServerTimeReady()) {
			applyStsResponse();
			saveTimeData();
		}

		return delta;
	}

	/**
	 * Both clocks are stored in whole seconds.
	 */
	private void readClocks() {
		long now = System.currentTimeMillis() / 1000;
		long devNow = NativeUtils.getClockMillis() / 1000;
		sysTime = now;
		systemTime = devNow;
	}

	/**
	 * Writes the 48-byte layout to glot_save_time and returns on success. A failed write or an
	 * exception falls through to error 131762.
	 */
	private void saveTimeData() {
		try {
			FileUtils.writeLong(timeMarker, timeBuffer, 0 * 8);
			FileUtils.writeLong(serverTime, timeBuffer, 1 * 8);
			FileUtils.writeLong(totalPlayTime, timeBuffer, 2 * 8);
			FileUtils.writeLong(saveOpenTime, timeBuffer, 3 * 8);
			FileUtils.writeLong(sysTime, timeBuffer, 4 * 8);
			FileUtils.writeLong(systemTime, timeBuffer, 5 * 8);

			FileUtils.logDebug("SAVE LAST up time " + timeMarker + "/" + saveOpenTime + "/" + totalPlayTime);
			if (FileUtils.writeFile("glot_save_time", timeBuffer))
				return;

			FileUtils.logDebug("TrackingManager.SaveTimeData: can't save file!");
		} catch (Exception e) {
			FileUtils.logError("SAVE TIME" + e.getMessage());
			FileUtils.logException(e);
		}
		sendErrorEvent(131762,
				"[Manager]: Entire time in game flag cannot be written to file!", "N/A");
	}

	/**
	 * A missing file leaves the zeroed values from initTimers, which reads as a first launch. An
	 * exception sends error 131758.
	 */
	private void loadTimeData() {
		boolean failed = false;
		try {

			byte[] data = FileUtils.readFile("glot_save_time");
			if (data != null) {
				timeMarker = FileUtils.readLong(data, 0 * 8);
				serverTime = FileUtils.readLong(data, 1 * 8);
				totalPlayTime = FileUtils.readLong(data, 2 * 8);
				saveOpenTime = FileUtils.readLong(data, 3 * 8);
				sysTime = FileUtils.readLong(data, 4 * 8);
				systemTime = FileUtils.readLong(data, 5 * 8);

				// Keeps the saved wall-clock value, because readClocks later overwrites sysTime
				// with the current time.
				sysTimeMarker = FileUtils.readLong(data, 4 * 8);
				FileUtils.logDebug("LOAD LAST up time " + timeMarker + "/" + saveOpenTime + "/" + totalPlayTime);
			} else {
				FileUtils.logDebug("TrackingManager.LoadTimeData: data == null !!!");
			}
		} catch (Exception e) {
			FileUtils.logError("LOAD SAVED TIME" + e.getMessage());
			failed = true;
		}

		if (failed) {
			sendErrorEvent(131758,
					"[Manager]: Entire time in game flag has been reset due to broken file!", "N/A");
		}
	}

	/**
	 * The install time comes from AppUtils. The sequence value is random in 1 to 999999.
	 */
	private void loadInstallValues() {
		installTimeValue = AppUtils.getInstallTime();
		installSeqValue = randomNonce();
	}

	/**
	 * Stores the install time at offset 0 and the sequence at offset 8 of a 16-byte file. A failed
	 * write or an exception sends error 131762.
	 */
	private void saveInstallInfo() {
		boolean failed = true;
		loadInstallValues();
		try {
			byte[] data = new byte[2 * 8];

			FileUtils.writeLong(installTimeValue, data, 0);
			FileUtils.writeLong(installSeqValue, data, 8);
			FileUtils.logDebug("SAVE INSTALL INFO: " + installTimeValue + "/" + installSeqValue);

			if (FileUtils.writeFile("glot_install_info", data))
				failed = false;
			else
				FileUtils.logDebug("TrackingManager.WriteInstallInfo: can't save file!");
		} catch (Exception e) {
			FileUtils.logError("SAVE INSTALL INFO" + e.getMessage());
			FileUtils.logException(e);
		}

		if (failed) {
			sendErrorEvent(131762,
					"[Manager]: Entire time in game flag cannot be written to file!", "N/A");
		}
	}

	/**
	 * Returns 0 when read, -100 when the file is missing and -101 when reading failed.
	 */
	private int readInstallInfo() {
		int ret = 0;
		try {
			byte[] data = FileUtils.readFile("glot_install_info");
			if (data != null) {
				installTimeValue = FileUtils.readLong(data, 0);
				installSeqValue = FileUtils.readLong(data, 8);

				FileUtils.logDebug("SAVE INSTALL INFO: " + installTimeValue + "/" + installSeqValue);

			} else {
				FileUtils.logDebug("TrackingManager.ReadInstallInfo: data == null !!!");
				ret = -100;
			}

		} catch (Exception e) {
			FileUtils.logException(e);
			ret = -101;
		}

		return ret;
	}

	/**
	 * Builds event 51856 with launch data, or event 51922 with igp and sdk data. Any other id gets
	 * only "ver". The queued event has its fields filled, and the marker is saved so the token
	 * counter consumed by fillEventFields persists. An item of type 1 forces an immediate send
	 * attempt. Returns false only on a JSON error.
	 */
	private boolean addAutomaticEvent(int eventId, int itemType, int launchTypeValue, int crashDetection) {
		try {
			JsonItem item = new JsonItem(eventId, itemType);
			JSONObject json = item.json;
			json.put("type", eventId);
			JSONObject data = new JSONObject();
			if (eventId == 51856) {
				data.put("launch_type", launchTypeValue);
				data.put("crash_detection", crashDetection);

				long now = System.currentTimeMillis() / 1000;

				// Seconds are turned into minutes rounded up, so 61 s gives 2.
				long timeBetweenSessionsValue = (long) Math.ceil(timeBetweenSessions / 60f);
				// A wall clock that now reads earlier than the last recorded sysTime reports 0
				// minutes.
				if (now < sysTime) {
					timeBetweenSessionsValue = 0;
				}

				// After a reboot, the wall-clock minutes since the last save are added. For
				// example, a saved value of 1000 s and now 1600 s add 10.
				if ((launchTypeValue == 106370 || launchTypeValue == 350116) && now > sysTimeMarker) {
					timeBetweenSessionsValue = (long) (timeBetweenSessionsValue + (now - sysTimeMarker) / 60f);
				}
				data.put("time_between_sessions", timeBetweenSessionsValue);

				// A crash launch reports 0 time spent.
				if (crashDetection == 100006) {
					data.put("time_spent", timeSpent);
				} else {
					data.put("time_spent", 0);
				}

				// When the shop meta-data is "googleplay", the igp code is sent as "N/A".
				if (GameActivity.getMetaData(AppUtils.getContext(), "GAME-SHOP").equals("googleplay")) {
					data.put("igp_code", "N/A");
				} else {
					data.put("igp_code", igpCode);
				}

				data.put("download_code", downloadCode);
				data.put("channel_id", channelId);
			} else if (eventId == 51922) {

				if (GameActivity.getMetaData(AppUtils.getContext(), "GAME-SHOP").equals("googleplay")) {
					data.put("igp_code", "N/A");
				} else {
					data.put("igp_code", igpCode);
				}

				data.put("injected_igp", getInjectedIgp());
				data.put("download_code", getInjectedSerialKey());
				data.put("target_sdk", AppUtils.getTargetSdk());
			}

			data.put("ver", gameVersion);
			json.put("data", data);
			fillEventFields(item);
			FileUtils.log("Add automatic event " + eventId + ": \t" + item, 1);
			eventQueue.add(item, true, false);

			if (item.type == 1) {
				nextSendTimer = -1;
			}

			saveMarker();
			return true;
		} catch (final JSONException e) {
			FileUtils.logError("JSON exception on auto generated BI event !!!" + e.getMessage());
			return false;
		}
	}

	// the cipher key is derived from the game's ggi
	private String encryptString(final String str, final int seed) {
		// Returns null for a null or empty input.
		if (str == null || str.equals(""))
			return null;

		try {
			// The four-int key is derived from the seed alone, so the same ggi always gives the
			// same key.
			final int[] key = new int[] { seed, seed * seed, ~seed, seed * 4242 };
			final int keyLen = 8;

			String paddedData = str;
			// Pads with NUL characters to at least 8 characters. For example, "abc" gains five
			// NULs.
			for (;;) {
				if (paddedData.length() >= keyLen)
					break;
				paddedData += "\00";
			}

			byte[] encrypted = null;
			// The UTF-8 bytes are packed into ints, run through XxteaCipher, unpacked and
			// Base64-encoded behind ENCRYPT_HEADER.
			try {
				encrypted = FileUtils.intsToBytes(XxteaCipher.encrypt(
						FileUtils.bytesToInts(paddedData.getBytes(Charset.forName("UTF-8")), false, null), key), false, null);
			} catch (final Exception ignored) {
			}
			return (ENCRYPT_HEADER + new String(Base64Codec.encode(encrypted)));
		} catch (final Exception e) {
			FileUtils.logException(e);
			return null;
		}
	}

	/**
	 * Accepts input with or without the header. trim() removes the NUL padding added by
	 * encryptString.
	 */
	private String decryptString(final String str, final int seed) {

		if (str == null || str.equals(""))
			return null;
		try {
			final int[] key = new int[] { seed, seed * seed, ~seed, seed * 4242 };
			String stringToBeDecrypted = str;
			byte[] encryptedData = null;
			byte[] decryptedData = null;
			final boolean containsHeader = stringToBeDecrypted.startsWith(ENCRYPT_HEADER);

			if (containsHeader)
				stringToBeDecrypted = stringToBeDecrypted.substring(ENCRYPT_HEADER.length());

			encryptedData = Base64Codec.decode(stringToBeDecrypted);
			try {
				decryptedData = FileUtils.intsToBytes(
						XxteaCipher.decrypt(FileUtils.bytesToInts(encryptedData, false, null), key), false, null);
			} catch (final Exception ignored) {
			}
			return new String(decryptedData, Charset.forName("UTF-8")).trim();
		} catch (final Exception e) {
			FileUtils.logException(e);
			return null;
		}
	}

	/**
	 * Call this once per frame or timer step; it returns the elapsed milliseconds. Only time
	 * tracking runs until started is true and the data center service is available.
	 */
	public int tick() {
		final int delta = updateElapsedTime();

		gameTime += delta;
		if (started && DataCenterConfig.isServiceAvailable()) {
			// configLoaded is checked first, so dataCenterConfig, which is nulled once the config
			// loads, is not touched afterwards.
			if (!configLoaded && dataCenterConfig.updateAndCheck()) {
				nextSendTimer = -1;
			}

			spamCheckTimer += delta;
			if (spamCheckTimer >= networkSendInterval) {
				checkEventSpam();
				spamCheckTimer = 0;
			}

			switch (state) {
			case STATE_DEFAULT:
				nextSendTimer -= delta;
				if (nextSendTimer < 0) {
					// The server time is re-requested before a send whenever no response has been
					// applied yet.
					if (shouldSendNow()) {
						if (!stsUpdated) {
							refreshServerTime();
						}

						if (!configLoaded) {
							// With no data center yet, the next try comes one interval later.
							if (!dataCenterConfig.hasDataCenter()) {
								FileUtils.logDebug("DataCenter is not set");
								nextSendTimer = networkSendInterval;
								break;
							}

							String etsString = dataCenterConfig.getEtsUrl();
							// An ETS url of "0" means the config is not ready yet.
							if (etsString.compareTo("0") != 0) {
								configLoaded = true;
								etsUrl = etsString;
								gdidServiceUrl = dataCenterConfig.getGdidServiceUrl();
								dataCenterConfig = null;
								FileUtils.logDebug("Server config loaded: " + etsString);
								FileUtils.logDebug("Server GDID: " + gdidServiceUrl);

							} else {
								nextSendTimer = networkSendInterval;
								break;
							}
						} else {
							// With no gdid, nextSendTimer stays negative, so once the gdid steps
							// return to DEFAULT the send is tried on the next tick.
							if (gdid == null || gdid.equals(""))
								state = GlotTrackingManager.STATE_INIT_GDID;
							else {
								String token = getFedAccessToken();
								if (token == null || token.equals("")) {
									state = GlotTrackingManager.STATE_WAIT_FEDTOKEN;
									break;
								}

								// Queues an item with id 0 and type 3, then restarts the
								// countdown.
								JsonItem item = new JsonItem(0, 3);
								eventQueue.add(item, true, false);
								nextSendTimer = networkSendInterval;
							}
						}
					} else if (!sendingPaused && !offline) {
						nextSendTimer = networkSendInterval;
					} else {
						nextSendTimer = networkSendInterval;
					}
				}
				break;
			// Goes to WAIT_FEDTOKEN when start returns 0 and yields a non-empty gdid, otherwise to
			// RETRY_GDID. With a service url of "0" the retry state does not change.
			case STATE_INIT_GDID: {
				if (gdidServiceUrl.compareTo("0") != 0 && gdidManager != null
						&& gdidManager.start(instance, appId, gdidServiceUrl) == 0) {
					String newGdid = gdidManager.getGdid();
					if (newGdid != null && newGdid != "") {
						gdid = newGdid;
						FileUtils.logDebug("GDID: " + gdid);
						state = GlotTrackingManager.STATE_WAIT_FEDTOKEN;
						break;
					}
				}

				state = GlotTrackingManager.STATE_RETRY_GDID;
			}
			break;
			case STATE_RETRY_GDID: {
				if (gdidServiceUrl.compareTo("0") != 0 && gdidManager != null && gdidManager.isInitialized()) {
					// Session seconds, rounded up, passed to the gdid manager on each retry.
					long sessionSeconds = (elapsedRealtime() - saveOpenTime + 999) / 1000;
					gdidManager.update(sessionSeconds);
					String newGdid = gdidManager.getGdid();
					if (newGdid != null && newGdid != "") {
						gdid = newGdid;
						FileUtils.logDebug("GDID: " + gdid);
						state = GlotTrackingManager.STATE_WAIT_FEDTOKEN;
					}
				}
			}
			break;
			// An anon id of "0" is only logged. The state returns to DEFAULT once a token exists,
			// or at once when fedTokenReady is false.
			case STATE_WAIT_FEDTOKEN: {
				if (isFedTokenReady()) {
					String currentAnonId = getAnonId();
					if (currentAnonId.equals("0")) {
						FileUtils
						.logError("Warning!!! ... Try to get fed_access_token but the anon_id has wrong value");
					}

					String token = getFedAccessToken();
					if (token == null || token == "")
						FileUtils.logDebug("Waiting for fed_access_token...");
					else
						state = GlotTrackingManager.STATE_DEFAULT;
				} else {
					state = GlotTrackingManager.STATE_DEFAULT;
				}

			}
			break;
			default:
				break;
			}

		}

		return delta;
	}

	/**
	 * Paused returns false without updating offline. Otherwise offline follows network
	 * availability, and sending also needs no pause and no block.
	 */
	protected boolean shouldSendNow() {
		if (paused) {
			return false;
		}

		if (!isNetworkAvailable()) {
			offline = true;
			return false;
		}

		offline = false;
		return !sendingPaused && !blockedFlag;
	}

	/**
	 * Adds an event described in the events descriptor.
	 * 
	 * @param id
	 *            the event type
	 * @param params
	 *            the event parameters, in the order of the descriptor
	 */
	public void addEvent(int id, Object[] params) {
		// Validates the values against the descriptor of event id and queues the event, or reports
		// an error event instead. Event 51935 is always dropped. Before start only 51905 passes.
		// While paused, only allowedEventIds pass, and the others produce error 131765.
		if (id == 51935)
			return;

		if (!started && id != 51905) {
			FileUtils.logDebug("Adding event " + id + " failed! Please make sure that OnDestroy was not called!");
			return;
		}

		if (paused && started && !isAllowedEventId(id)) {
			sendErrorEvent(131765,
					"[Manager]: Too early for tracking. Invoke [OnResume] before event type: " + id, "N/A");
			return;
		}

		if (blockedFromServer) {
			FileUtils.logDebug("BLOCKED ADDING from server !!!!!!!!!!");
			return;
		}

		JsonItem item = null;
		JSONObject eventDesc = null;
		try {
			// An id missing from the descriptor produces error 3.
			if (!eventDescriptors.has("" + id)) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Event DOES NOT EXIST:\t" + id);
				sendErrorEvent(3,
						"[Manager]: Cannot find in descriptor (EventsJson.java), event type:  " + id, "N/A");
				return;
			}

			try {
				eventDesc = eventDescriptors.getJSONObject("" + id);
			}catch(final JSONException e) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Invalid event parameters\t" + id);
			}

			if (eventDesc == null)
				return;

			if (eventDesc.has("dis")) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Event disabled:\t" + id);
				return;
			}

			// Type 0 is normal. A positive batch size makes it 2 (batched), and prio 1 makes it 1
			// (sent at once), overriding batching.
			item = new JsonItem();
			item.type = 0;

			if (eventDesc.has("batch_size") || eventDesc.has("pointcut_batch_size")) {
				int size = 0;
				try {
					size = eventDesc.has("batch_size") ? eventDesc.getInt("batch_size") : eventDesc.getInt("pointcut_batch_size");
				} catch (final JSONException e) {
					FileUtils.logError("AddEvent !!!!!!!!!!!!!!invalid batch_size");
				}

				if (size > 0) {
					item.type = 2;
				}
			}

			if (eventDesc.has("prio")) {
				try {
					final boolean highPrio = eventDesc.getInt("prio") == 1;
					if (highPrio) {
						item.type = 1;
					}
				} catch (final JSONException e) {
				}
			}

			final JSONObject json = item.json;
			item.id = id;
			json.put("type", item.id);
			final JSONObject data = new JSONObject();
			data.put("ver", gameVersion);
			json.put("data", data);

			final JSONArray eparams = eventDesc.getJSONArray("params");
			final int n = eparams.length();
			// A descriptor without params accepts any number of values. Otherwise too few values
			// produce error 131767 and too many produce 131766.
			if (n != params.length && n != 0) {
				FileUtils.logError("AddEvent ERROR Too many or too few event parameter " + id + ". Expected: " + n
						+ ", received: " + params.length);
				if (params.length < n) {
					sendErrorEvent(131767, "[Manager]: Too few parameters for event type: "
							+ id + ". Expected: " + n + ", received: " + params.length, "N/A");
				} else if (params.length > n) {
					sendErrorEvent(131766, "[Manager]: Too many parameters for event type: "
							+ id + ". Expected: " + n + ", received: " + params.length, "N/A");
				}

				return;
			}

			if (n != 0) {
				// With file logging on, event 168904's first value is logged with the number after
				// its last '|' as a timestamp.
				if (FileUtils.fileLogging && id == 168904) {
					String value = (String) params[0];
					long ts = Long.parseLong(value.substring(value.lastIndexOf('|') + 1));
					FileUtils.logDebug("Adding ZORO EVENT with ts value: " + ts + " ->>> " + FileUtils.formatTimestamp(ts));
				}

				for (int i = 0; i < n; i++) {
					final JSONObject param = (JSONObject) eparams.get(i);

					// Disabled or keyless params are skipped, but the index still advances, so
					// values stay matched to their descriptor positions.
					if (param.has("dis")) {
						continue;
					}

					if (!param.has(useCompression ? "k" : "p")) {
						continue;
					}

					final String pName = param.getString(useCompression ? "k" : "p");
					final String pMetricType = param.has("metric_type") ? param.getString("metric_type") : "NAN";
					final boolean shouldEncrypt = param.has("encrypt") ? (param.getString("encrypt").compareTo("yes") == 0) : false;
					final Object value = params[i];

					final String pType = param.getString("type");
					try {
						// An int, dimension or metric int param must be an Integer. A float param
						// must be a Float and is rounded half up, for example 1.236 to 1.24. A
						// value of the wrong Java type lands in the catch below and is stored as
						// its string.
						if (pType.compareTo("int") == 0 || pType.compareTo("dimension") == 0
								|| pMetricType.compareTo("int") == 0) {
							data.put(pName, ((Integer) value).intValue());
						} else if (pType.compareTo("float") == 0 || pMetricType.compareTo("float") == 0) {
							// rounded to two decimals
							data.put(pName, Float.valueOf((int) ((((Float) value).floatValue() + 0.005) * 100.0) / 100.0F));
						} else {
							// Strings with control characters abort the whole event with error
							// 131768. Encrypted values that fail to encrypt become "N/A", and
							// empty plain strings become "N/A".
							if (shouldEncrypt) {
								if (!FileUtils.containsControlChars((String) value)) {
									String enValue = encryptPayload((String) value);
									if (enValue == null)
										enValue = "N/A";
									data.put(pName, enValue);
								} else {
									sendErrorEvent(131768,
											"[Manager]: (!) Parameter with control characters for event type: " + id,
											"N/A");
									FileUtils.logDebug("GLOT_PARAMETER_CONTAINS_CONTROL_CHARACTERS2 \"" + value
											+ "\"");
									return;
								}
							} else {
								if (!FileUtils.containsControlChars((String) value)) {
									data.put(pName, ((String) value).isEmpty() ? "N/A" : (String) value);
								} else {
									sendErrorEvent(131768,
											"[Manager]: (!) Parameter with control characters for event type: " + id,
											"N/A");
									FileUtils.logDebug("GLOT_PARAMETER_CONTAINS_CONTROL_CHARACTERS3 \"" + value
											+ "\"");
									return;
								}
							}
						}
					}catch (final NumberFormatException | ClassCastException ex) {
						FileUtils.logError("Parse numeric parameter " + value.toString());
						data.put(pName, value.toString());
					}
				}
			} else {
				FileUtils.logError("Event has no params !!!!" + "\t" + id);
			}

		} catch (final JSONException e) {
			FileUtils.logError("Addevent Unknown json error !!!" + "\t" + id);
			return;
		}

		if (item == null)
			return;

		// Batched events skip the spam count and the marker save done for other events.
		if (item.type == 2) {
			addBatchedEvent(item);
			if (instantMode) {
				nextSendTimer = -1;
			}
		} else {
			fillEventFields(item);
			if ((item.type == 1) || instantMode) {
				nextSendTimer = -1;
			}
			FileUtils.log("Add new event " + id + ":" + item.toString(), 1);
			eventQueue.add(item, true, false);
			// Counted for the spam check, and the marker is saved to keep the token counter that
			// fillEventFields just used.
			countEventType(item.id);
			saveMarker();
		}
	}

	/**
	 * Adds an event described in the events descriptor; numeric values may be
	 * prefixed with "INT:" or "FLOAT:".
	 * 
	 * @param id
	 *            the event type
	 * @param params
	 *            the event parameters, in the order of the descriptor
	 */
	public void addEvent(final int id, final String[] params) {
		// Follows the Object[] overload. Differences: every value is checked for control
		// characters before its type, "INT:" and "FLOAT:" prefixes are stripped, and text that
		// fails to parse as a number is stored unchanged.
		if (id == 51935)
			return;

		if (!started && id != 51905) {
			FileUtils.logDebug("Adding event " + id + " failed! Please make sure that OnDestroy was not called!");
			return;
		}

		if (paused && started && !isAllowedEventId(id)) {
			sendErrorEvent(131765,
					"[Manager]: Too early for tracking. Invoke [OnResume] before event type: " + id, "N/A");
			return;
		}

		if (blockedFromServer) {
			FileUtils.logDebug("BLOCKED ADDING from server !!!!!!!!!!");
			return;
		}

		JsonItem item = null;
		JSONObject eventDesc = null;
		try {
			if (!eventDescriptors.has("" + id)) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Event DOES NOT EXIST:\t" + id);
				sendErrorEvent(3,
						"[Manager]: Cannot find in descriptor (EventsJson.java), event type:  " + id, "N/A");
				return;
			}

			try {
				eventDesc = eventDescriptors.getJSONObject("" + id);
			}catch(final JSONException e) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Invalid event parameters\t" + id);
			}

			if (eventDesc == null)
				return;

			if (eventDesc.has("dis")) {
				FileUtils.logError("AddEvent !!!!!!!!!!!!!! Event disabled:\t" + id);
				return;
			}

			item = new JsonItem();
			item.type = 0;

			if (eventDesc.has("batch_size") || eventDesc.has("pointcut_batch_size")) {
				int size = 0;
				try {
					size = eventDesc.has("batch_size") ? eventDesc.getInt("batch_size") : eventDesc.getInt("pointcut_batch_size");
				} catch (final JSONException e) {
					FileUtils.logError("AddEvent !!!!!!!!!!!!!!invalid batch_size");
				}

				if (size > 0) {
					item.type = 2;
				}
			}

			if (eventDesc.has("prio")) {
				try {
					final boolean highPrio = eventDesc.getInt("prio") == 1;
					if (highPrio) {
						item.type = 1;
					}
				} catch (final JSONException e) {
				}
			}

			final JSONObject json = item.json;
			item.id = id;
			json.put("type", item.id);
			final JSONObject data = new JSONObject();
			data.put("ver", gameVersion);
			json.put("data", data);

			final JSONArray eparams = eventDesc.getJSONArray("params");
			final int n = eparams.length();
			if (n != params.length && n != 0) {
				FileUtils.logError("AddEvent ERROR Too many or too few event parameter " + id + ". Expected: " + n
						+ ", received: " + params.length);
				if (params.length < n) {
					sendErrorEvent(131767, "[Manager]: Too few parameters for event type: "
							+ id + ". Expected: " + n + ", received: " + params.length, "N/A");
				} else if (params.length > n) {
					sendErrorEvent(131766, "[Manager]: Too many parameters for event type: "
							+ id + ". Expected: " + n + ", received: " + params.length, "N/A");
				}

				return;
			} else if (n != 0) {
				if (FileUtils.fileLogging && id == 168904) {
					String value = params[0];
					long ts = Long.parseLong(value.substring(value.lastIndexOf('|') + 1));
					FileUtils.logDebug("Adding ZORO EVENT with ts value: " + ts + " ->>> " + FileUtils.formatTimestamp(ts));
				}

				for (int i = 0; i < n; i++) {
					final JSONObject param = (JSONObject) eparams.get(i);

					if (param.has("dis")) {
						continue;
					}

					if (!param.has(useCompression ? "k" : "p")) {
						continue;
					}

					final String pName = param.getString(useCompression ? "k" : "p");
					final String pMetricType = param.has("metric_type") ? param.getString("metric_type") : "NAN";
					final boolean shouldEncrypt = param.has("encrypt") ? (param.getString("encrypt").compareTo("yes") == 0) : false;
					String value = params[i];
					if (FileUtils.containsControlChars(value)) {
						sendErrorEvent(131768,
								"[Manager]: (!) Parameter with control characters for event type: " + id, "N/A");
						FileUtils.logDebug("GLOT_PARAMETER_CONTAINS_CONTROL_CHARACTERS \"" + value + "\"");
						return;
					}

					final String pType = param.getString("type");

					try {
						if (pType.compareTo("int") == 0 || pType.compareTo("dimension") == 0
								|| pMetricType.compareTo("int") == 0) {
							// For example, "INT:42" is stored as 42 and "FLOAT:1.236" as 1.24.
							if (value.startsWith("INT:")) {
								value = value.substring("INT:".length());
							}
							data.put(pName, Integer.parseInt(value));
						} else if (pType.compareTo("float") == 0 || pMetricType.compareTo("float") == 0) {
							if (value.startsWith("FLOAT:")) {
								value = value.substring("FLOAT:".length());
							}
							// rounded to two decimals
							data.put(pName, Float.valueOf((int) ((Float.parseFloat(value) + 0.005) * 100.0) / 100.0F));
						} else {
							if (shouldEncrypt) {
								String enValue = encryptPayload(value);
								if (enValue == null)
									enValue = "N/A";
								data.put(pName, enValue);
							} else {
								data.put(pName, value.isEmpty() ? "N/A" : value);
							}
						}
					}catch (final NumberFormatException ex) {
						FileUtils.logError("Parse numeric parameter " + value);
						data.put(pName, value);
					}
				}
			} else {
				FileUtils.logError("Event has no params !!!!");
			}
		} catch (final JSONException e) {
			FileUtils.logError("Addevent Unknown json error !!!");
			return;
		}

		if (item == null)
			return;

		if (item.type == 2) {
			addBatchedEvent(item);
			if (instantMode) {
				nextSendTimer = -1;
			}
		} else {
			fillEventFields(item);
			if ((item.type == 1) || instantMode) {
				nextSendTimer = -1;
			}
			FileUtils.log("Add new event " + id + ":" + item.toString(), 1);
			eventQueue.add(item, true, false);
			countEventType(item.id);
			saveMarker();
		}
	}

	/**
	 * Queues error event 51885 carrying the code, reason and uuid. For 131765 (event while paused)
	 * it sets ts, ts_local and uuid directly, so no token is consumed and no session fields are
	 * added. Nothing is queued before eventQueue exists. Returns false only on a JSON error.
	 */
	protected boolean sendErrorEvent(final int code, final String reason, final String eventUuid) {
		JsonItem item;
		try {
			item = new JsonItem(51885, 0);
			JSONObject json = item.json;
			json.put("type", 51885);
			JSONObject data = new JSONObject();
			data.put("error_tracker_id", code);
			data.put("glot_version", "330");
			data.put("error_reason", reason);
			data.put("event_or_package_uuid", eventUuid);
			json.put("data", data);
			if (code != 131765)
				fillEventFields(item);
			else {
				final long unixSeconds = getUnixTimeSec();
				final long localSeconds = getLocalTimeSec();
				json.put("ts", unixSeconds);
				json.put("ts_local", localSeconds);
				String uuid;
				for (uuid = UUID.randomUUID().toString(); !FileUtils.isValidUuid(uuid); uuid = UUID.randomUUID()
						.toString()) {
				}

				json.put("uuid", uuid);
			}

			FileUtils.log("Add automatic event: ERROR_EVENT:\t" + item, 1);
			if (eventQueue != null) {
				eventQueue.add(item, true, false);
			}

			return true;
		} catch (final JSONException e) {
			FileUtils.logError("JSON exception on auto generated BI event !!!" + e.getMessage());
			return false;
		}
	}

	/**
	 * Both directions use ggi as the seed, so they need parseSettings to have run.
	 */
	public String encryptPayload(final String str) {
		return encryptString(str, ggi);
	}

	public String decryptPayload(final String str) {
		return decryptString(str, ggi);
	}

	public boolean isTrackingLocked() {
		return GameActivity.lockedTracking;
	}

	/*
	 * Validates and normalizes the fields of an event before it is sent.
	 */
	public void validateEvent(JSONObject event) {
		try {
			JSONObject data = event.getJSONObject("data");

			try {
				int eventType = event.getInt("type");
				JSONObject eventDesc = eventDescriptors.getJSONObject("" + eventType);
				JSONArray eparams = eventDesc.getJSONArray("params");
				int n = eparams.length();

				// tags all params which are to be encrypted
				for (int i = 0; i < n; i++) {
					JSONObject param = (JSONObject) eparams.get(i);
					if (!param.has("encrypt")) {
						continue;
					}

					String pName = param.getString(useCompression ? "k" : "p");
					String value = data.getString(pName);

					String eValue = value;

					if (!eValue.startsWith(ENCRYPT_HEADER)) {
						eValue = ENCRYPT_HEADER + eValue;
					}

					data.put(pName, eValue);
				}
			} catch (JSONException e) {
				FileUtils.logError("Error while validating checking for binary the event !!!\t" + e.toString());
				FileUtils.logError("Error while validating checking for binary the event !!!\t" + event.toString());
			}

			// validate & normalize basic fields
			if (!event.has("token")) {
				event.put("token", "" + this.getPlatformToken());
			}

			if (!event.has("uuid")) {
				event.put("uuid", UUID.randomUUID().toString());
			}

			if (event.get("uuid") instanceof String) {
				String uuid = (String) event.get("uuid");
				// A new uuid is drawn until FileUtils.isValidUuid accepts it.
				while (!FileUtils.isValidUuid(uuid)) {
					uuid = UUID.randomUUID().toString();
					event.put("uuid", uuid);
				}
			}

			if (!event.has("ts_local")) {
				event.put("ts_local", this.getLocalTimeSec());
			}

			if (event.get("ts_local") instanceof String) {
				event.put("ts_local", Long.parseLong(event.getString("ts_local")));
			}

			if (!event.has("ts")) {
				event.put("ts", this.getUnixTimeSec());
			}

			if (event.get("ts") instanceof String) {
				event.put("ts", Long.parseLong(event.getString("ts")));
			}

			if (!data.has("ses_id")) {
				data.put("ses_id", sessionId);
			}

			if (data.get("ses_id") instanceof String) {
				data.put("ses_id", Integer.parseInt(data.getString("ses_id")));
			}

			if (!data.has("gt")) {
				// Milliseconds shifted up by 999 before dividing, so 1500 ms gives 2.499.
				data.put("gt", Float.valueOf((gameTime + 999f) / 1000f));
			}

			if (!data.has("ses_t")) {
				float sessionTime = (elapsedRealtime() - saveOpenTime + 999f) / 1000f;
				// A result of exactly 0 is sent as 1.
				data.put("ses_t", sessionTime == 0 ? 1f : sessionTime);
			}

			if (data.get("ses_t") instanceof String) {
				data.put("ses_t", Integer.parseInt(data.getString("ses_t")));
			}

			if (!data.has("connectivity")) {
				data.put("connectivity", this.getConnectivityCode());
			}

			if (data.get("connectivity") instanceof String) {
				data.put("connectivity", Integer.parseInt(data.getString("connectivity")));
			}

			if (data.has("sts")) {
				data.remove("sts");
			}
		}catch (JSONException e) {
			FileUtils.logError("Error while validating the event !!!\t" + e.toString());
			FileUtils.logError("Error while validating the event !!!\t" + event.toString());
		}
	}

	/**
	 * Overwrites the uuid and the session fields on every item. Only non-batched items get a
	 * token, which consumes one tokenCounter value, and the two timestamps.
	 */
	protected void fillEventFields(JsonItem item) {
		try {
			if (item.type != 2) // no token and time stamps for batched
			{
				item.json.put("token", "" + this.getPlatformToken());
				long unixSeconds = this.getUnixTimeSec();
				long localSeconds = this.getLocalTimeSec();
				item.json.put("ts", unixSeconds);
				item.json.put("ts_local", localSeconds);
			}

			String uuid;
			for (uuid = UUID.randomUUID().toString(); !FileUtils.isValidUuid(uuid); uuid = UUID.randomUUID().toString()) {
			}

			item.json.put("uuid", uuid);

			JSONObject data = item.json.getJSONObject("data");
			data.put("connectivity", this.getConnectivityCode());
			data.put("gt", Float.valueOf((gameTime + 999f) / 1000f));
			data.put("ses_id", sessionId);

			float sessionTime = (elapsedRealtime() - saveOpenTime + 999f) / 1000f;
			data.put("ses_t", Float.valueOf(sessionTime == 0 ? 1f : sessionTime));
		} catch (final Exception e) {
			FileUtils.logError("When adding automatic event params]" + e.getMessage());
			FileUtils.logException(e);
		}
	}

	/**
	 * Not counted in instant mode or for the device event 51905.
	 */
	void countEventType(int id) {
		if (instantMode)
			return;

		if (id == 51905)
			return;

		if (eventTypeCounts.containsKey(id)) {
			Integer val = eventTypeCounts.get(id);
			eventTypeCounts.put(id, val + 1);
		} else {
			eventTypeCounts.put(id, 1);
		}
	}

	/**
	 * Any type added more than maxEventsOfOneType times since the last check gets one error
	 * 153001. For example, 101 events of type 5 in one interval give one error. All counts are
	 * then cleared.
	 */
	void checkEventSpam() {
		if (instantMode)
			return;

		for (final Map.Entry<Integer, Integer> entry : eventTypeCounts.entrySet()) {
			int type = entry.getKey().intValue();
			int count = entry.getValue().intValue();
			if (count > maxEventsOfOneType) {
				FileUtils.logDebug("TrackingManager.DetectSpamOfEventTypes: Spam detected with event type: " + type
						+ ", amount: " + count);
				sendErrorEvent(153001,
						"[Manager]: (!) Detected spam with event of type: " + type, "N/A");
			}
		}
		eventTypeCounts.clear();
	}

	// Life cycle methods
	public void onDestroy() {
		FileUtils.log("OnDestroy() >>>> called!", 1);
		if (!started) {
			FileUtils.log("OnDestroy() >>>> return!", 1);
			return;
		}

		FileUtils.log("OnDestroy() EXIT THE GAME !", 1);
		eventQueue.shutdown();
		eventSender.shutdown();
		this.saveTimeData();
		sessionClosed = true;
		this.saveMarker();
		started = false;
		FileUtils.flushLog();
	}

	/**
	 * Does nothing when already paused. The marker is saved as closed, so an app killed while
	 * paused is not reported as a crash.
	 */
	public void onPause() {
		if (paused) {
			return;
		}

		paused = true;

		if (started) {
			FileUtils.log("OnPause() GAME PAUSED", 1);
			sessionClosed = true;
			this.saveTimeData();
			this.saveMarker();
			FileUtils.flushLog();
		}

	}

	/**
	 * Must follow onPause. It refreshes offline and the fed token. A new session counts only if
	 * the rounded-up session age is at least 3 s, so 2001 ms qualifies but 2000 ms does not.
	 */
	public void onResume() {
		FileUtils.log("OnResume() >>> called", 1);
		if (!paused) {
			FileUtils.logDebug("[Manager]: --- AUT has resumed but not previously paused! Application implementation bug!");
			return;
		}

		paused = false;
		shouldSendNow();
		updateFedAccessToken();

		long now = (elapsedRealtime() - saveOpenTime + 999) / 1000;
		if (started && (now >= 3)) {

			if (!smsDemoBuild)
				sessionId++;

			FileUtils.log("OnResume() RESUME THE GAME, Session ID:" + sessionId, 1);
			FileUtils.log("isSMSDemoBuild:" + smsDemoBuild, 1);
			// timeSpent is taken from the old saveOpenTime before it is reset. timeBetweenSessions
			// is the gap since the last tick, in seconds.
			if (sessionClosed) {
				timeSpent = (timeMarker - saveOpenTime + 999) / 1000;
				saveOpenTime = elapsedRealtime();
				timeBetweenSessions = (this.updateElapsedTime() / 1000);

				if (!smsDemoBuild) {
					if (!runningOnEmulator) {
						this.addAutomaticEvent(51856, 0, 100004, 100006);
					} else this.addAutomaticEvent(51856, 0, 343557, 100006);

					// send automatic event
					this.addAutomaticEvent(51922, 0, 0, 0);
				}

				// The device event is queued again only when some device value has changed.
				if (updateDeviceInfo()) {
					this.addEvent(51905, new Object[] { Integer.valueOf(crmCode), deviceManufacturerCode,
							deviceAnonCode, "Android", deviceSerialCode, osBuild,
							Integer.valueOf(trackingAllowed ? 1 : 0), injectedIgp, osVersion, "330",
							Integer.valueOf(rooted ? 1 : 0), Integer.valueOf(networkCode) });
				}
			}

			sessionClosed = false;
			this.saveMarker();
			if (eventSender != null)
				eventSender.sendingBlocked = false;
			if (instantMode) {
				nextSendTimer = -1;
			}

			smsDemoBuild = false;
		}
	}

	/**
	 * Reads only the session id at offset 30 of the marker file, and 0 when there is none. A read
	 * error sends error 131756.
	 */
	public int readSessionId() {
		int id = 0;
		try {
			byte[] data = FileUtils.readFile("File_marker");
			if (data != null) {
				id = FileUtils.readInt(data, 30);
				FileUtils.logDebug("sessionId: " + id);
			} else {
				FileUtils.logDebug("TrackingManager.LoadSessionId: data == null !!!");
			}
		} catch (Exception e) {
			id = 0;
			FileUtils.logDebug("TrackingManager.LoadSessionId: data == null!!!");
			sendErrorEvent(131756, "[Manager]: Token was reset due to broken file!", "N/A");
		}
		return id;
	}

	/**
	 * Marker layout (34 bytes): token long at 0, closed flag byte at 8, gameTime int at 9, two
	 * longs at 13 and 21, state byte at 29, session id int at 30. Returns 0, -100 when missing or
	 * -101 on error.
	 */
	private int readSessionMarker() {
		int ret = 0;

		try {
			final byte[] encoded = FileUtils.readFile("File_marker");
			if (encoded != null) {
				tokenCounter = FileUtils.readLong(encoded, 0);
				sessionClosed = encoded[8] != 0;
				gameTime = FileUtils.readInt(encoded, 9);
				markerValueA = FileUtils.readLong(encoded, 13);
				markerValueB = FileUtils.readLong(encoded, 21);
				markerState = encoded[29];
				sessionId = FileUtils.readInt(encoded, 30);
				FileUtils.logDebug("LOAD Marker " + sessionClosed + "/" + tokenCounter);
			} else {
				FileUtils.logDebug("TrackingManager.ReadMarkers: data == null !!!");
				ret = -100;
			}
		} catch (Exception e) {
			FileUtils.logException(e);
			ret = -101;
		}

		return ret;
	}

	/**
	 * The size sums to 34 bytes and matches readSessionMarker. Returns 0 on a successful write,
	 * otherwise error 131760 and -101.
	 */
	protected int saveMarker() {
		try {
			byte[] data = new byte[8 + 1 + 4 + 8 + 8 + 1 + 4];

			FileUtils.writeLong(tokenCounter, data, 0);
			data[8] = (byte) (sessionClosed ? 1 : 0);
			FileUtils.writeInt(gameTime, data, 9);
			FileUtils.writeLong(markerValueA, data, 13);
			FileUtils.writeLong(markerValueB, data, 21);
			data[29] = (byte) markerState;
			FileUtils.writeInt(sessionId, data, 30);
			FileUtils.logDebug("SAVE MARKER " + sessionClosed);

			if (FileUtils.writeFile("File_marker", data))
				return  0;
			else
				FileUtils.logDebug("TrackingManager.SaveMarker: cannot save 'File_marker' file!!!");
		} catch (Exception e) {
			FileUtils.logError("SAVE MARKER" + e.getMessage());
			FileUtils.logException(e);
		}
		sendErrorEvent(131760, "[Manager]: Token cannot be written to file!", "N/A");
		return -101;
	}

	/**
	 * Network types 3, 9 and anything unlisted map to 152148.
	 */
	protected int getConnectivityCode() {
		switch (AppUtils.getNetworkType()) {
		case 0:
			return 152141;
		case 1:
			return 152142;
		case 2:
			return 152150;
		case 4:
			return 152143;
		case 5:
			return 152144;
		case 6:
			return 152145;
		case 7:
			return 152146;
		case 8:
			return 152147;
		case 10:
			return 353606;
		default:
			return 152148;
		}
	}

	protected boolean isNetworkAvailable() {
		return AppUtils.isNetworkAvailable();
	}

	/**
	 * A non-positive clock is reported as 0.
	 */
	protected long getUnixTimeSec() {
		long unix = System.currentTimeMillis();
		if (unix <= 0) {
			unix = 0;
		}
		return unix / 1000;
	}

	protected long getLocalTimeSec() {
		long utcSeconds = AppUtils.getLocalTimeMillis();
		if (utcSeconds <= 0) {
			utcSeconds = 0;
		}
		return utcSeconds / 1000;
	}

	/**
	 * Pre-increment, so the first token after a fresh install is 1.
	 */
	protected long getPlatformToken() {
		return ++tokenCounter;
	}

	/**
	 * Outside the "googleplay" shop the code is "". Inside it, an empty store code becomes "N/A".
	 */
	public String getStoreCode() {
		String code;
		if (GameActivity.getMetaData(AppUtils.getContext(), "GAME-SHOP").equals("googleplay")) {
			code = AppUtils.getStoreCode();
			if (code.equals(""))
				code = "N/A";
		} else {
			code = "";
		}
		return code;
	}

	public String getGdid() {
		return gdid;
	}

	/**
	 * An empty or null id is replaced and stored as "0".
	 */
	protected String getAnonId() {
		if (anonId == null || anonId.equals(""))
			anonId = "0";

		return anonId;
	}

	/**
	 * Fetched lazily from AgentProvider. A token with control characters is not stored, and the
	 * empty or null value is returned.
	 */
	protected String getFedAccessToken() {
		String token = fedAccessToken;
		if (token == null || token.equals("")) {
			String newToken = AgentProvider.getUserAgent();

			if (!FileUtils.containsControlChars(newToken))
				token = fedAccessToken = newToken;
			else {
				FileUtils.logDebug("m_fedAccessToken contains cotrol characters!");
			}
		}

		return token;
	}

	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public String getVendorId() {
		return vendorId;
	}

	/**
	 * Reads the "download.code" system property. Null or empty gives "N/A".
	 */
	private String getDownloadCode() {
		String code = System.getProperty("download.code");
		if (code == null)
			code = "N/A";
		else {
			if (code.equals(""))
				code = "N/A";
		}

		return code;
	}

	/**
	 * When an injected igp is set, "injectedserialkey" is used instead of "download.code". Null or
	 * empty gives "N/A".
	 */
	private String getInjectedSerialKey() {

		String key = System.getProperty("download.code");

		if (!getInjectedIgp().equals("N/A"))
			key = System.getProperty("injectedserialkey");

		if (key == null)
			key = "N/A";
		else {
			if (key.equals(""))
				key = "N/A";
		}

		return key;
	}

	private String getInjectedIgp() {
		String code = System.getProperty("injectedigp");
		if (code == null)
			code = "N/A";
		else {
			if (code.equals(""))
				code = "N/A";
		}

		return code;
	}

	/**
	 * Reads "CHANNEL_ID" and returns 0 when absent. A non-numeric value throws
	 * NumberFormatException.
	 */
	protected int getChannelId() {
		int id = 0;

		String channel = AppUtils.lookupValue("CHANNEL_ID");
		if (channel != null) {
			id = Integer.parseInt(channel);
		}
		return id;
	}

	/**
	 * Loads the last saved values, reads the current ones and maps placeholders to "N/A"
	 * (manufacturer "0", ad id or serial "XX"). If any of the nine compared values differ, it
	 * stores and saves them and returns true. networkCode is not in the saved file, so it is
	 * compared with the value held in memory.
	 */
	private boolean updateDeviceInfo() {
		String strIgp = getInjectedIgp();
		loadDeviceInfo();

		String strManufactor = AppUtils.getManufacturerCode();
		String strAnonCode = AppUtils.getGoogleAdId();
		String strSerial = AppUtils.getSerialCode();
		String strOSBuild = Build.MANUFACTURER + " " + Build.MODEL;
		String strOSVer = Build.VERSION.RELEASE.toUpperCase();
		boolean bRooted = NativeUtils.CheckRoot();
		boolean bTrackingAllowed = isTrackingAllowed();
		int ciCode = getNetworkCode();
		if (strManufactor == null || strManufactor.isEmpty() || strManufactor.equals("0"))
			strManufactor = "N/A";
		if (strAnonCode == null || strAnonCode.isEmpty() || strAnonCode.equals("XX"))
			strAnonCode = "N/A";

		if (strSerial == null || strSerial.isEmpty() || strSerial.equals("XX"))
			strSerial = "N/A";

		boolean result = false;
		if (strManufactor.equals(deviceManufacturerCode) && strAnonCode.equals(deviceAnonCode)
				&& strSerial.equals(deviceSerialCode) && strOSBuild.equals(osBuild) && strOSVer.equals(osVersion)
				&& bRooted == rooted && bTrackingAllowed == trackingAllowed && ciCode == networkCode && strIgp.equals(injectedIgp)) {
			FileUtils
			.logDebug("Device infor: \n" + deviceManufacturerCode + "\n" + deviceAnonCode + "\n" + deviceSerialCode + "\n" + osBuild
					+ "\n" + osVersion + "\n" + rooted + "\n" + networkCode);
			result = false;
		} else {
			deviceManufacturerCode = strManufactor;
			deviceAnonCode = strAnonCode;
			deviceSerialCode = strSerial;
			osBuild = strOSBuild;
			osVersion = strOSVer;
			rooted = bRooted;
			trackingAllowed = bTrackingAllowed;
			networkCode = ciCode;
			injectedIgp = strIgp;

			saveDeviceInfo();
			FileUtils
			.logDebug("Detect new Device infor !!!!!!! : \n" + deviceManufacturerCode + "\n" + deviceAnonCode + "\n"
					+ deviceSerialCode + "\n" + osBuild + "\n" + osVersion + "\n" + rooted + "\n" + networkCode);
			result = true;
		}

		return result;
	}

	/**
	 * The file may be encrypted (with the header) or plain. Its eight newline-separated fields are
	 * read in save order. A missing file returns false without an error, and an exception sends
	 * error 131757.
	 */
	private boolean loadDeviceInfo() {
		boolean bError = true;
		try {
			byte[] data = FileUtils.readFile("device");
			if (data != null) {
				String strData = FileUtils.readString(data, 0);
				if (strData.startsWith(ENCRYPT_HEADER)) {
					strData = decryptPayload(strData);
				}
				strData = new String(strData.getBytes(Charset.forName("UTF-8")));
				deviceManufacturerCode = FileUtils.getField(strData, 0, '\n');
				deviceAnonCode = FileUtils.getField(strData, 1, '\n');
				deviceSerialCode = FileUtils.getField(strData, 2, '\n');
				osBuild = FileUtils.getField(strData, 3, '\n');
				osVersion = FileUtils.getField(strData, 4, '\n');
				String strRooted = FileUtils.getField(strData, 5, '\n');
				rooted = strRooted.compareTo("1") == 0;
				String strTrackingAllowed = FileUtils.getField(strData, 6, '\n');
				trackingAllowed = strTrackingAllowed.compareTo("1") == 0;

				injectedIgp = FileUtils.getField(strData, 7, '\n');
				return true;
			}
			FileUtils.logDebug("TrackingManager.ReadDeviceInfor: data = null");
			bError = false;
		} catch (Exception e) {
			FileUtils.logError("TrackingManager.ReadDeviceInfor: " + e.toString());
		}

		if (bError) {
			sendErrorEvent(131757,
					"[Manager]: Device (identifiers) were reset due to broken file!", "N/A");
		}

		return false;
	}

	/**
	 * The eight fields are joined with newlines and encrypted with ggi. A failed write or an
	 * exception sends error 131761 once.
	 */
	private void saveDeviceInfo() {
		boolean bError = true;
		try {
			String strData = deviceManufacturerCode + "\n" + deviceAnonCode + "\n"
					+ deviceSerialCode + "\n" + osBuild + "\n" + osVersion + "\n" + (rooted ? "1" : "0")
					+ "\n" + (trackingAllowed ? "1" : "0") + "\n" + injectedIgp;
			strData = new String(strData.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"));
			strData = encryptPayload(strData);
			byte[] encoded = strData.getBytes(Charset.forName("UTF-8"));
			if (FileUtils.writeFile("device", encoded))
				bError = false;
			else {
				FileUtils.logDebug("TrackingManager.SaveDeviceInfor: DEVICEID_FILE_CANNOT_BE_WRITTEN");
				sendErrorEvent(131761,
						"[Manager]: Device (identifiers) cannot be written to file!", "N/A");
				bError = false;
			}
		} catch (final Exception e) {
			FileUtils.logError("TrackingManager.SaveDeviceInfor: " + e.toString());
		}
		if (bError)
			sendErrorEvent(131761,
					"[Manager]: Device (identifiers) cannot be written to file!", "N/A");
	}

	/**
	 * Reads the "GLOT" object of the debug JSON. LOG 1 without enableUpload turns on file logging.
	 * MULTIPLE_FILES names the file by session: sessionId is still 0 during initialize, so a
	 * stored id of 4 gives glot_log_5.txt. CONTINUOUS_FILE opens glot_log.txt with the flag set to
	 * true, and any other mode opens it with false. LEVEL sets the log level, and INSTANTMODE 1
	 * enables instantMode. A missing key throws, which is logged, and the later settings are
	 * skipped.
	 */
	private void loadDebugConfig() {
		String debugInfo = AppUtils.getDebugInfo();
		try {
			String LOG_FILE_MODE_SINGLE_FILE = "glot_log.txt";
			String LOG_FILE_MODE_MULTIPLE_FILES = "glot_log_";
			if (debugInfo != null) {

				final JSONObject debugJson = new JSONObject(debugInfo);
				if (debugJson.has("GLOT") == false) {
					FileUtils.logDebug("Cannot get QA DEBUG INFO for GLOT!!!");
					return;
				}

				JSONObject config = debugJson.getJSONObject("GLOT");
				if (config.getInt("LOG") == 1 && !enableUpload) {
					FileUtils.fileLogging = true;
					File f = new File(Environment.getExternalStorageDirectory() + "/GlotDebug/gv3");
					if (!f.exists())
						f.mkdirs();

					try {
						final int LOG_FILE_MODE_INVALID = 0;
						final int LOG_FILE_MODE_MULTIPLE_FILES_VALUE = 1;
						final int LOG_FILE_MODE_CONTINUOUS_FILE_VALUE = 2;

						int modeValue = LOG_FILE_MODE_INVALID;

						String strMode = config.getString("LOG_FILE_MODE");
						if (strMode.equals("MULTIPLE_FILES"))
							modeValue = LOG_FILE_MODE_MULTIPLE_FILES_VALUE;
						else if (strMode.equals("CONTINUOUS_FILE"))
							modeValue = LOG_FILE_MODE_CONTINUOUS_FILE_VALUE;

						String logFileName = LOG_FILE_MODE_SINGLE_FILE;
						if (modeValue == LOG_FILE_MODE_MULTIPLE_FILES_VALUE) {
							int sessionCounter = getInstance().getSessionId();
							if (sessionCounter <= 0)
								sessionCounter = getInstance().readSessionId() + 1;

							logFileName = LOG_FILE_MODE_MULTIPLE_FILES + sessionCounter + ".txt";
						}

						if (modeValue == LOG_FILE_MODE_CONTINUOUS_FILE_VALUE) {
							AppUtils.openLogFile(logFileName, true, "");
						} else
							AppUtils.openLogFile(logFileName, false, "");
					} catch (Exception e) {
					}
				}

				FileUtils.log(config.toString(), 1);

				FileUtils.logLevel = config.getInt("LEVEL");

				if (config.getInt("INSTANTMODE") == 1) {
					FileUtils.log("DETECT INSTANT MODE ", 1);
					instantMode = true;
				}

			}
		} catch (JSONException e) {
			FileUtils.logException(e);
		}

	}

	/**
	 * Returns false only when the value's text is "false", "False" or "FALSE".
	 */
	private boolean isTrackingAllowed() {
		String value = "" + AppUtils.isTrackingEnabled();
		return value == null || value.compareTo("false") != 0 && value.compareTo("False") != 0
				&& value.compareTo("FALSE") != 0;
	}

	protected String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * Operator status 0 gives 234359; 1, 5 and -2 give 234361; any other value gives 234360.
	 */
	private int getNetworkCode() {
		int operator = AppUtils.getOperatorStatus();
		int networkcode = 234359;

		switch (operator) {
		case 0:
			networkcode = 234359;
			break;
		case 1:
			networkcode = 234361;
			break;
		case 5:
			networkcode = 234361;
			break;
		case -2:
			networkcode = 234361;
			break;
		default:
			networkcode = 234360;
			break;
		}
		return networkcode;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public long getInstallTime() {
		return installTimeValue;
	}

	public long getInstallSeq() {
		return installSeqValue;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public static boolean isFedTokenReady() {
		return fedTokenReady;
	}

	/**
	 * "ver" is the data key under which every event stores gameVersion.
	 */
	public static boolean isVersionKey(String key) {
		return key.equals("ver");
	}

	public static String getGameVersion(){
		return gameVersion;
	}

	public static String getEtsUrl() {
		return etsUrl;
	}

}
