/*
 * Static helpers for a Unity-hosted Android activity: the device id (delegated to Udid), a
 * language tag, clipboard text, model and OS info, the app's version name and code, and a
 * free-space check on the cache directory. Most of them reach the platform through
 * UnityPlayer.currentActivity, so that activity must exist before they are called. Both clipboard
 * methods share one lazily created clipboard manager held in a static field.
 */
package com.ZG3.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

public class Device {

	/**
	 * Created on first use by whichever clipboard method runs first, then reused by both.
	 */
	@SuppressWarnings("deprecation")
	private static ClipboardManager clipboard = null;

	public static String getUid() {
		return Udid.getUid();
	}

	/**
	 * Returns the default locale's language code, but splits Chinese by the full locale: exactly
	 * zh_CN gives zh-Hans, and any other zh locale, such as zh_TW or bare zh, gives zh-Hant.
	 */
	public static String getLanguage(){
		String sLang = Locale.getDefault().getLanguage();
		if (sLang.compareTo("zh") == 0) {
			if (Locale.getDefault().toString().equals("zh_CN"))
				sLang = "zh-Hans";
			else
				sLang = "zh-Hant";
		}
		return sLang;		
	}

	@SuppressWarnings("deprecation")
	public static String clipboardGetText() {
		// Runs on the caller's thread, unlike the setter, which creates the manager on the UI
		// thread.
		if (clipboard == null) {
			clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		String text = "";
		// A null clip or any other failure is swallowed, so the caller gets an empty string.
		try {
			text = clipboard.getText().toString();
		} catch (Exception e) {
		}
		return text;
	}

	@SuppressWarnings("deprecation")
	public static void clipboardSetText(final String text) {
		// Posted to the UI thread, so this returns before the text is set; a read made right after
		// may still see the old text.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (clipboard == null) {
					clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				}
				try {
					clipboard.setText(text);
				} catch (Exception e) {
				}
			}
		});
	}
	
	public static String getHandSetInfo() {
		String handSetInfo = "";
		try {
			// Build.VERSION.SDK is the API level as a string; any failure yields an empty result.
			handSetInfo = "Model:" + Build.MODEL + ",SDKVersion:" + Build.VERSION.SDK + ",SYSVersion:" + Build.VERSION.RELEASE;
			Log.i("Zgirls2", "-------HandSetInfo:" + handSetInfo);
		} catch (Exception e) {
			handSetInfo = "";
		}
		return handSetInfo;
	}
	public static String getVersionName() {
		String versionName = "";
		try {
			String pName = UnityPlayer.currentActivity.getPackageName();
			// Any failure, such as the package lookup throwing, leaves an empty string.
			versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS).versionName;
			Log.i("Zgirls2", "-------versionName:" + versionName);
		} catch (Exception e) {
			versionName = "";
		}
		return versionName;
	}
	public static String getVersionCode() {
		String versionCode = "";
		try {
			String pName = UnityPlayer.currentActivity.getPackageName();
			int vCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS).versionCode;
			Log.i("Zgirls2", "-------versionCode:" + vCode);
			// The int code becomes a decimal string; a failure leaves "" so callers must handle an
			// empty result.
			versionCode = String.valueOf(vCode);
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * sizeInK is in units of 1024 bytes, compared against the free space of the filesystem holding
	 * the app's cache directory.
	 */
	public static boolean hasEnoughSpace(int sizeInK) {
		File cacheDir = UnityPlayer.currentActivity.getCacheDir();
		StatFs sf = new StatFs(cacheDir.getAbsolutePath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		// Multiplies before dividing, so every free block counts: 10,000 free blocks of 4096 bytes
		// give 40,000 K.
		long availSize = (availCount * blockSize / 1024);
		// An exact match counts as enough space.
		return sizeInK <= availSize;
	}
}
