/*
 * Checks each job of Device under Robolectric, with a fresh activity put into
 * UnityPlayer.currentActivity before every test so that Device can reach a context. The tests pin
 * down the exact strings the game receives: a stable uid, short language tags, clipboard text,
 * handset info and manifest versions, and a free-space check measured in kilobytes.
 */
package com.ZG3.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void getUidKeepsOneIdAcrossCalls() {
		String uid = Device.getUid();
		assertFalse(uid.isEmpty());
		assertEquals(uid, Device.getUid());
	}

	@Test
	public void getLanguageNamesChineseScripts() {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// Chinese locales are told apart by script, not region: Hans for simplified and Hant for
		// traditional. Other languages give only the bare language code, so France gives "fr" and
		// not "fr-FR".
		assertEquals("zh-Hans", Device.getLanguage());
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals("zh-Hant", Device.getLanguage());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", Device.getLanguage());
	}

	@Test
	public void clipboardReturnsTheTextSetAndEmptyBeforeAny() {
		// The clipboard starts empty in a new activity, and the expected result then is "" rather
		// than null.
		assertEquals("", Device.clipboardGetText());
		Device.clipboardSetText("from Unity");
		assertEquals("from Unity", Device.clipboardGetText());
	}

	@Test
	public void getHandSetInfoNamesModelAndVersions() {
		assertEquals("Model:" + Build.MODEL + ",SDKVersion:" + Build.VERSION.SDK_INT + ",SYSVersion:"
				+ Build.VERSION.RELEASE, Device.getHandSetInfo());
	}

	@Test
	public void versionComesFromTheManifest() {
		assertEquals("1.0", Device.getVersionName());
		// The version code comes back as a String, not an int.
		assertEquals("1", Device.getVersionCode());
	}

	@Test
	public void hasEnoughSpaceCountsEveryFreeBlock() {
		// 10,000 free blocks of 4096 bytes are 40,000 K.
		ShadowStatFs.registerStats(UnityPlayer.currentActivity.getCacheDir(), 20000, 10000, 10000);
		// Exactly 40,000 K free counts as enough, so the comparison includes equality and one
		// kilobyte more already fails.
		assertTrue(Device.hasEnoughSpace(40000));
		assertFalse(Device.hasEnoughSpace(40001));
	}
}
