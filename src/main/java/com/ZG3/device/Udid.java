/*
 * Produces a device identifier and keeps it in two stores. getUid tries, in order, a file in
 * external storage named after the package (only on API 23 and up), then the app's private shared
 * preferences, and finally generates a new id and sets isNewInstallDevice. An id found only in
 * preferences is copied to the external file, and a generated id is written to preferences and, on
 * the newer path, to the file as well. The other public methods let the host ask whether the write
 * permission still needs requesting and, once it is granted, copy the stored id out.
 */
package com.ZG3.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Udid {
	private static final String SharedPreferencesName = ".logininfo";
	private static final String SharedPreferencesKey = "uuid";
	private static final String logTag = "Zgirls2Udid";
	/**
	 * Fixed at false, so debugLog never writes anything.
	 */
	private static final boolean openLog = false;
	/**
	 * Set only by getUid when neither store held an id; nothing here clears it.
	 */
	public static boolean isNewInstallDevice = false;
	
	private static String getSharedPreferencesUid() {
		SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		// An absent key gives an empty string, which getUid treats as no stored id.
		String uid = sharedPref.getString(SharedPreferencesKey, "");
		debugLog("getSharedPreferencesUid:" + uid);
		return uid;
	}
	private static String getUuidNewFromSdCard() {
		String uid = "";
		// Without read permission no file access is tried and the empty string is returned.
		if (isPermissionAvailable("android.permission.READ_EXTERNAL_STORAGE")) {
			debugLog("user has the permission READ_EXTERNAL_STORAGE!");
			String packageName = UnityPlayer.currentActivity.getPackageName();
			File sdcardDirFile = Environment.getExternalStorageDirectory();
			String sdcardPath = sdcardDirFile.getPath();
			// Same path the writer uses: <external storage>/system/identity/<package name>.
			String sdcardFilenameStr = sdcardPath + "/system/identity/"+packageName;
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(sdcardFilenameStr);
				
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				// Bytes are decoded with the platform default charset, matching getBytes() on the
				// write side.
				uid = new String(buffer);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				debugLog(e.getMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
				debugLog(e1.getMessage());
			}finally{
				try {
					if(fin != null)
						fin.close();
				} catch (Throwable e2) {
					if(e2 != null)
						debugLog(e2.getMessage());
				}
			}
		}
		else{
			debugLog("user not has the permission READ_EXTERNAL_STORAGE!");
		}
		debugLog("getUuidNewFromSdCard:" + uid);
		return uid;
	}

	private static void saveUid(String uuid) {
		// Null or empty ids are never stored, so the preferences never hold a blank id.
		if (!TextUtils.isEmpty(uuid)) {
			SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SharedPreferencesKey, uuid);
			try {
				// commit() writes synchronously, so the id is on disk before getUid returns.
				editor.commit();
				debugLog("saveUid:" + uuid);
			} catch (Exception e) {
				if (e != null)
					debugLog(e.getMessage());
			}
		}
	}	
	
	private static boolean saveNewUuidToSDCard(String uuid){
		boolean isSuccess = true;
		// A null id returns false without touching storage; every other path leaves the result
		// true.
		if(uuid == null){
			isSuccess = false;
			return isSuccess;
		}
		debugLog("saveNewUuidToSDCard:" + uuid);
		if (isPermissionAvailable("android.permission.WRITE_EXTERNAL_STORAGE")) {
			debugLog("have WRITE_EXTERNAL_STORAGE");
			String packageName = UnityPlayer.currentActivity.getPackageName();
			File sdcardDirFile = Environment.getExternalStorageDirectory();
			String sdcardPath = sdcardDirFile.getPath();
			File fileDir = new File(sdcardPath + "/system/identity");
			// Creates the whole directory chain when it is missing.
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}

			File file = new File(fileDir.getPath(),packageName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(uuid.getBytes());
			} catch (FileNotFoundException e) {
				// A failed open or write deletes the file, so a later read finds no file rather
				// than a partial id.
				file.delete();
				e.printStackTrace();
				debugLog(e.getMessage());
			} catch (IOException e1) {
				file.delete();
				e1.printStackTrace();
				debugLog(e1.getMessage());
			} finally{
				try {
					if(fos != null)
						fos.close();
				} catch (Throwable e2) {
					if(e2 != null)
						debugLog(e2.getMessage());
				}
			}
		}
		else{
			debugLog("have no WRITE_EXTERNAL_STORAGE");
		}
		return isSuccess;
	}

	public static String getUid() {
		String uid = "";
		// Example on API 23 with no external file and "abc" in preferences: the file step returns
		// "", preferences return "abc", which is copied to the file and returned, and
		// isNewInstallDevice stays false.
		if(useNewUuid()){
			uid = getUuidNewFromSdCard();
		}
		if (TextUtils.isEmpty(uid)) {		
			uid = getSharedPreferencesUid();
			if(useNewUuid() && !TextUtils.isEmpty(uid)){
				//先保存到SD卡
				saveNewUuidToSDCard(uid);
			}
		}
		if (TextUtils.isEmpty(uid)) {	
			isNewInstallDevice = true;
			if(useNewUuid()){
				// On the newer path the id goes to both stores; on older APIs only to preferences.
				uid = generateUUIDNew(UnityPlayer.currentActivity);
				saveNewUuidToSDCard(uid);
			}
			else{
				uid = generateUUID(UnityPlayer.currentActivity);
			}
			saveUid(uid);			
		}
		return uid;
	}

	/**
	 * Example: device id "123" and MAC "aa:bb:cc:dd:ee:ff" give "123-aabbccddeeff"; with no device
	 * id the result is "-aabbccddeeff"; with no usable MAC it is "123-" plus 15 random hex chars,
	 * or just those 15 chars.
	 */
	private static String generateUUID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = null;
		try {
			// A throwing telephony call leaves the device id null, which falls through to the
			// no-device-id branches.
			tmDevice = tm.getDeviceId();
		} catch (Exception e) {
		}
		UUID uuid = UUID.randomUUID();
		String fuuid = uuid.toString().replaceAll("-", "");
		String myKey = fuuid.substring(0, 15);
		String macAddr = getMacAddr(context);
		if (macAddr != null) {
			macAddr = macAddr.replaceAll("\\.|:", "");
		}
		String deviceUUID = "";
		if (tmDevice != null && !TextUtils.isEmpty(tmDevice.trim())) {
			// A MAC that is all zeros once separators are stripped is treated as missing.
			if (macAddr != null && !TextUtils.isEmpty(macAddr) && !"000000000000".equals(macAddr))
				deviceUUID = tmDevice + "-" + macAddr;
			else
				deviceUUID = tmDevice + "-" + myKey;
		} else {
			if (macAddr != null && !TextUtils.isEmpty(macAddr) && !"000000000000".equals(macAddr))
				deviceUUID = "-" + macAddr;
			else
				deviceUUID = myKey;
		}
		return deviceUUID;
	}
	/**
	 * Result is 32 random hex chars, then, when non-empty, a comma and the model, board and build
	 * id run together, e.g. "<32 hex>,ModelBoardId".
	 */
	private static String generateUUIDNew(Context context) {
		String deviceUUID = "";
		
		debugLog("generateUUIDNew 1");
		UUID uuid = UUID.randomUUID();
		deviceUUID = uuid.toString().replaceAll("-", "");
		debugLog("generateUUIDNew 2 " + deviceUUID);
		String deviceInfo = getDeviceInfo();
		if (!TextUtils.isEmpty(deviceInfo)){
			deviceUUID += ("," + deviceInfo);
			debugLog("generateUUIDNew 3 " + deviceUUID);
		}
		return deviceUUID;
	}

	public static String getMacAddr(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	private static boolean useNewUuid(){
		boolean result = false;
		// LOLLIPOP_MR1 is API 22, so the newer scheme applies from API 23 on.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			debugLog("useNewUuid");
			result = true;
		}
		
		return result;
	}

	private static String getDeviceInfo() {
		String deviceInfo = "";
		deviceInfo += Build.MODEL;
		deviceInfo += Build.BOARD;
		deviceInfo += Build.ID;
		return deviceInfo;
	}
	
	/**
	 * True only on the newer path when write permission has not been granted yet.
	 */
	public static boolean checkNeedRequestExternalStoragePermission(){
		boolean result = false;
		if(useNewUuid() && !isPermissionAvailable("android.permission.WRITE_EXTERNAL_STORAGE")){
			result = true;
			debugLog("checkNeedRequestExternalStoragePermission not Need");
		}
		else{
			debugLog("checkNeedRequestExternalStoragePermission Need");
		}
		return result;
	}
	
	/**
	 * Copies the preferences id to the external file; does nothing on older APIs or when no id is
	 * stored.
	 */
	public static void checkNeedSaveUid(){
		if(useNewUuid()){
			String uid = getSharedPreferencesUid();
			if (!TextUtils.isEmpty(uid)) {
				debugLog("after get WRITE_EXTERNAL_STORAGE:" + uid);
				saveNewUuidToSDCard(uid);
			}
		}
	}

	public static boolean isPermissionAvailable(String permission) {
		boolean isAvailable = false;
		if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
			isAvailable = true;
		}
		return isAvailable;
	}
		
	private static void debugLog(String log){
		if(openLog){
			Log.i(logTag, "#============================================#" + log);
		}
	}
}
