package com.solsatra.android.wrapper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkFileReader {
	/**
	 * Created on the first getInstance call.
	 */
	private static ApkFileReader instance = null;

	private ApkFileReader(){
		
	}
	
	public static ApkFileReader getInstance()
	{
		if (instance == null)
		{
			instance = new ApkFileReader();
		}
		return instance;
	}
	
	/**
	 * Returns the size of either a zip entry named 'entryName' or the sum of all entries inside 
	 * the folder with path 'entryName' if 'entryName' is a folder name.
	 * 
	 * @param 'entryName' the zip entry search by
	 * @return the size of the 'entryName' entry/the size of all entries inside the folder (inclusive)
	 * @see java.util.zip.ZipFile
	 */
	public long getEntrySize(String entryName) {
		// A null or empty name gives 0. A failure while reading returns whatever was summed so
		// far, or 0.
		long size = 0;
		if (entryName == null || entryName.isEmpty()) {
			size = 0;
		} else {
			String filePath = getApkPath();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				ZipEntry zipEntry = zipFile.getEntry(entryName);
				if (zipEntry != null) {
					// ZipEntry.getSize returns -1 when the size is unknown.
					size = zipEntry.getSize();
				} else {
					// With no exact entry the name is treated as a folder. The separator is added
					// so "res" matches "res/a.png" but not "resX/b.png".
					if (!entryName.endsWith(File.separator)) {
						entryName = entryName + File.separator;
					}
					size = 0;
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						zipEntry = entries.nextElement();
						if (zipEntry.getName().startsWith(entryName)){
							size += zipEntry.getSize();
						}
					}
				}
				zipFile.close();
			} catch (Exception e) {
			}
		}
		return size;
	}
	
	/**
	 * The CRC-32 of the APK's entry of that name, or -1 when the entry or the file can't be read.
	 */
	public long getFileChecksum(String entryName) {
		long crc = -1;
		try {
			ZipFile zipFile = new ZipFile(getApkPath());
			ZipEntry zipEntry = zipFile.getEntry(entryName);
			if (zipEntry != null) {
				crc = zipEntry.getCrc();
			}
			zipFile.close();
		} catch (Exception e) {
		}
		return crc;
	}

	/**
	 * Returns the path of the APK file in the local filesystem. 
	 * 
	 * @return the path of the APK file.
	 */
	public String getApkPath() {
		ApplicationInfo appInfo = null;
		String filePath = null;
		// Requires the AppUtils context to be set.
		PackageManager pm = AppUtils.getContext().getPackageManager();
		try {
			appInfo = pm.getApplicationInfo(AppUtils.getContext().getPackageName(), 0);
		} catch (Exception e) {
		}
        filePath = appInfo.sourceDir;
		return filePath;
	}	
	
	/**
	 * Counts every entry in the APK, directory entries included; 0 if the file cannot be read.
	 */
	public int getEntryCount() {
		int count = 0;
		String filePath = getApkPath();
		try {
			ZipFile zipFile = new ZipFile(filePath);
			count = zipFile.size();
			zipFile.close();
		} catch (Exception e) {
		}		
		return count;
	}
}
