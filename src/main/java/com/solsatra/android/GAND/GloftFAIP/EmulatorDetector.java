/*
 * Decides whether the app runs on an emulator and caches the verdict in one shared instance built
 * from the current activity. isRunningOnEmulator drives checkEmulator, which tries
 * CPU-versus-hardware matching and Build fields first, then prop-file contents, directory listings
 * and the Wi-Fi SSID. Each positive check sets the static detectionReason. Once any check matches,
 * emulatorDetected stays true and later calls return it without running the file-based checks
 * again.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class EmulatorDetector {
	private static EmulatorDetector instance;
	private final Context mContext;
	private static boolean logEnabled = false;
	private static int logLevel = 0;
	public static String detectionReason = "";
	private final String[] emulatorCpuKeywords = {"intel", "amd"};
	private final String[] hardwareKeywords = {"qcom", "exynos", "universal", "hi", "mt"};
	private final String[] emulatorFilePaths = {"/", "/system/user/idc/", "/system/lib/hw/"}; 
	private final String[] emulatorNames = {"android_x86", "bluestacks", ".nox", ".memu"}; 
	private final String[] emulatorPropFiles = {"/selinux_version", "/default.prop"};
	private boolean emulatorDetected = false;

	private EmulatorDetector(Context context) {
		mContext = context;
	}

	/**
	 * Throws IllegalArgumentException when no activity is available. The first successful call
	 * fixes the context for all later calls.
	 */
	public static boolean isRunningOnEmulator() {
		Activity context = com.solsatra.android.wrapper.AppUtils.getActivity();

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		if (instance == null) {
			instance = new EmulatorDetector(context);
		}

		return instance.checkEmulator();
	}

	private boolean checkEmulator() {
		// A true emulatorDetected is never reset, so a positive verdict sticks for the life of the
		// instance.
		if (!emulatorDetected) {
			if (matchesCpuAndHardware()) {
				emulatorDetected = true;
				logMessage("BASIC_LOG Check Proc " + emulatorDetected, 0);
				detectionReason = "You are using emulator processor";
			}
			// Runs even after the CPU check matched, so when both match, detectionReason ends as
			// the Build Prop message.
			if (hasEmulatorBuildProps()) {
				emulatorDetected = true;
				logMessage("BASIC_LOG Check Build Prop " + emulatorDetected, 0);
				detectionReason = "You are using emulator Build Prop";
			}
		}
		if (!emulatorDetected && checkAdvancedEmulator()) {
			emulatorDetected = true;
			logMessage("BASIC_LOG Check Advanced " + emulatorDetected, 0);
		}
		return emulatorDetected;
	}

	// Emulator only if the CPU info names a desktop vendor and the hardware also names a mobile SoC
	private boolean matchesCpuAndHardware() {
		boolean isContainsEmuProc = false;
		boolean isContainAndroidProc = false;

		Map features = readCpuInfo();
		for (String keyword : emulatorCpuKeywords) {
			// Searches the map's string form, so keys and values both count. For example, a
			// "vendor_id" entry of "GenuineIntel" matches "intel".
			if (features.toString().toLowerCase().contains(keyword)) {
				logMessage("ADVANCED_LOG isContainsEmuProc true", 1);
				isContainsEmuProc = true;
				break;
			}
		}

		for (String keyword : hardwareKeywords) {
			if (Build.HARDWARE.toLowerCase().contains(keyword)) {
				logMessage("ADVANCED_LOG isContainAndroidProc true", 1);
				isContainAndroidProc = true;
				break;
			}
		}

		// Both must hold. An Intel CPU with Build.HARDWARE "qcom" returns true, while an Intel CPU
		// with other hardware returns false.
		return isContainsEmuProc && isContainAndroidProc;
	}

	public static Map readCpuInfo() {
		Map result = new HashMap();

		try (Scanner s = new Scanner(new File("/proc/cpuinfo"))) {
			while (s.hasNextLine()) {
				// Lines without ": " give one element and are skipped. /proc/cpuinfo repeats keys
				// per core, so a later core's value replaces an earlier one.
				String[] values = s.nextLine().split(": ");
				if (values.length > 1) {
					result.put(values[0].trim(), values[1].trim());
				}
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// Empty when the file cannot be read, which makes the CPU match false.
		return result;
	}

	private boolean hasEmulatorBuildProps() {
		return Build.FINGERPRINT.toLowerCase().contains("generic") || 
			Build.FINGERPRINT.toLowerCase().contains("unknown") ||
			Build.MODEL.toLowerCase().contains("sdk") || 
			Build.MODEL.toLowerCase().contains("emulator") ||
			Build.BRAND.toLowerCase().contains("generic") || 
			Build.DEVICE.toLowerCase().contains("generic");
	}

	private boolean checkAdvancedEmulator() {
		if (matchesEmulatorPropFiles()) {
			logMessage("ADVANCED_LOG You device is using Emulator buildprint", 1);
		} else if (hasEmulatorFiles()) {
			logMessage("ADVANCED_LOG You device is using Emulator Filesystem", 1);
		} else if (wifiSsidContains("bluestacks")) {
			logMessage("ADVANCED_LOG You device is using Emulator wifiSSID", 1);
		} else {
			// Only reached when checkEmulator saw emulatorDetected as false, so this returns
			// false.
			return emulatorDetected;
		}
		return true;
	}

	private boolean matchesEmulatorPropFiles() {
		// Names are the outer loop, so every prop file is tried for one name before the next name.
		// The first hit wins.
		for (String name : emulatorNames) {
			for (String file : emulatorPropFiles) {
				if (fileContentContains(file, name)) {
					detectionReason = "Fingerprint is emulator";
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasEmulatorFiles() {
		for (String name : emulatorNames) {
			for (String path : emulatorFilePaths) {
				if (directoryContainsName(path, name)) {
					detectionReason = "Have some file which being used in emulator";
					return true;
				}
			}
		}
		return false;
	}

	private void logMessage(String message, int priority) {
		if (isLogEnabled() && logLevel >= priority) {
			String tag = getClass().getName();
		}
	}

	private boolean directoryContainsName(String dirPath, String name) {
		try {
			File dir = new File(dirPath);
			File[] filesList = dir.listFiles();
			// An unreadable or missing directory gives a null array. The resulting exception is
			// caught and the method returns false.
			for (int i = 0; i < filesList.length; ++i) {
				String filename = filesList[i].getName();
				logMessage("ALL_LOG FileName:" + filename + " ContainsFilename = " + name, 2);
				if (filename.toLowerCase().contains(name)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private boolean wifiSsidContains(String keyword) {
		try {
			// A missing Wi-Fi service or null SSID throws, and the catch turns that into false.
			String ssid = ((WifiManager) this.mContext.getSystemService("wifi")).getConnectionInfo().getSSID();
			this.logMessage("ALL_LOG ssid --> " + ssid, 2);
			if (ssid.toLowerCase().contains(keyword)) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	private boolean fileContentContains(String filePath, String name) {
		try (FileReader fileReader = new FileReader(filePath);
				BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			String line;
			do {
				line = bufferedReader.readLine();
				if(line == null) {
					return false;
				}
				this.logMessage("ALL_LOG" + filePath + " data --> " + line, 2);
			} while(!line.toLowerCase().contains(name));

			return true;
		}
		catch(Exception e) {
			// A missing file or read error counts as no match rather than a failure.
			return false;
		}
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}
}
