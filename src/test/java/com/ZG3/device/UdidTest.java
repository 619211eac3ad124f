/*
 * Tests how Udid keeps one id in two stores: the ".logininfo" preferences under "uuid", and a file
 * at system/identity/com.ZG3 on external storage that needs storage permission. Tests choose which
 * store holds what and which permissions are granted, then check which id wins, what gets copied
 * where and when isNewInstallDevice is set. Two tests lower Build.VERSION.SDK_INT through
 * reflection to reach the path below API 23, and the @After step restores it.
 */
package com.ZG3.device;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UdidTest {
	/**
	 * Read once when the class loads, before any test changes it, so restoreSdk can put back the
	 * real level.
	 */
	private static final int SDK = Build.VERSION.SDK_INT;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The flag is static and would otherwise carry over from an earlier test that made a new
		// id.
		Udid.isNewInstallDevice = false;
	}

	@After
	public void restoreSdk() {
		// Runs even when a test fails, so a lowered SDK_INT does not leak into the tests that
		// follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
	}

	private void grant(String... permissions) {
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(".logininfo", Context.MODE_PRIVATE);
	}

	private File idFile() {
		return new File(Environment.getExternalStorageDirectory(), "system/identity/com.ZG3");
	}

	private void connectWifi(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		// The Wi-Fi manager's connection info is where getMacAddr finds the address.
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	private String readIdFile() throws IOException {
		return new String(Files.readAllBytes(idFile().toPath()));
	}

	@Test
	public void storagePermissionIsNeededUntilGranted() {
		assertTrue(Udid.checkNeedRequestExternalStoragePermission());
		assertFalse(Udid.isPermissionAvailable(WRITE_EXTERNAL_STORAGE));
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		assertFalse(Udid.checkNeedRequestExternalStoragePermission());
		assertTrue(Udid.isPermissionAvailable(WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void checkNeedSaveUidCopiesTheIdKeptWithoutPermissionToTheFile() throws IOException {
		// No permission is granted yet, so an id is still returned but no file is written, as the
		// next line checks.
		String uid = Udid.getUid();
		assertFalse(idFile().exists());
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		// Once permission is granted, this call writes the id made earlier to the file unchanged.
		Udid.checkNeedSaveUid();
		assertEquals(uid, readIdFile());
	}

	@Test
	public void getMacAddrReadsTheWifiConnection() {
		connectWifi("aa:bb:cc:dd:ee:ff");
		assertEquals("aa:bb:cc:dd:ee:ff", Udid.getMacAddr(activity));
	}

	@Test
	public void getUidReadsTheFileFirst() throws IOException {
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		idFile().getParentFile().mkdirs();
		Files.write(idFile().toPath(), "file-id".getBytes());
		prefs().edit().putString("uuid", "prefs-id").commit();
		// When both stores hold different ids, the file's id wins.
		assertEquals("file-id", Udid.getUid());
	}

	@Test
	public void getUidCopiesAnIdOnlyInThePreferencesToTheFile() throws IOException {
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		prefs().edit().putString("uuid", "prefs-id").commit();
		// An id found only in the preferences is returned, copied to the file, and not counted as
		// a new install.
		assertEquals("prefs-id", Udid.getUid());
		assertEquals("prefs-id", readIdFile());
		assertFalse(Udid.isNewInstallDevice);
	}

	@Test
	public void getUidMakesANewIdKeptInBothStores() throws IOException {
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		String uid = Udid.getUid();
		// A new id is 32 lowercase hex digits, a comma, then Build.MODEL, Build.BOARD and Build.ID
		// joined with no separator.
		assertTrue(uid, uid.matches("[0-9a-f]{32}," + Build.MODEL + Build.BOARD + Build.ID));
		assertTrue(Udid.isNewInstallDevice);
		assertEquals(uid, readIdFile());
		assertEquals(uid, prefs().getString("uuid", ""));
		// A second call returns the same id rather than making another.
		assertEquals(uid, Udid.getUid());
	}

	/** A new id below API 23, from this device id and Wi-Fi MAC address. */
	private String newIdBelowApi23(String deviceId, String mac) {
		// Clearing the preferences each time forces getUid to make a new id instead of returning
		// the stored one.
		prefs().edit().clear().commit();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		connectWifi(mac);
		String uid = Udid.getUid();
		assertEquals(uid, prefs().getString("uuid", ""));
		return uid;
	}

	@Test
	public void getUidBelowApi23JoinsDeviceIdAndMacInThePreferencesOnly() {
		// Forces the path below API 23; READ_PHONE_STATE is granted as well so the device id can
		// be read.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
		// The MAC's colons are dropped and the result is joined to the device id with "-": "IMEI1"
		// and "aa:bb:cc:dd:ee:ff" give "IMEI1-aabbccddeeff".
		assertEquals("IMEI1-aabbccddeeff", newIdBelowApi23("IMEI1", "aa:bb:cc:dd:ee:ff"));
		// With this MAC the MAC part is replaced by 15 random hex digits after "IMEI1-".
		assertTrue(newIdBelowApi23("IMEI1", "00:00:00:00:00:00").matches("IMEI1-[0-9a-f]{15}"));
		// A null device id leaves nothing before the dash.
		assertEquals("-aabbccddeeff", newIdBelowApi23(null, "aa:bb:cc:dd:ee:ff"));
		// A blank device id drops both the id and the dash, and this MAC again gives 15 hex
		// digits.
		assertTrue(newIdBelowApi23(" ", "00:00:00:00:00:00").matches("[0-9a-f]{15}"));
		assertTrue(Udid.isNewInstallDevice);
		// Below API 23 the id goes only to the preferences, even though storage permission was
		// granted.
		assertFalse(idFile().exists());
	}
}
