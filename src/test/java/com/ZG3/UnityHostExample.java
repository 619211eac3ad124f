package com.ZG3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ZG3.device.Device;
import com.ZG3.device.Udid;
import com.ZG3.movieplayer.CustomSurfaceView;
import com.ZG3.movieplayer.MoviePlayer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Plays the Unity host's part: builds the activity, calls each job as a C# script would through
 * Unity's Android bridge, and prints each result. Where Robolectric does not act as Android, it
 * acts in its place: the user's grant, free space, the movie's length and the surface's creation.
 * Start it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		print("Device.getUid() before the grant", Device.getUid());
		print("Udid.isNewInstallDevice", Udid.isNewInstallDevice);
		boolean needed = Udid.checkNeedRequestExternalStoragePermission();
		print("Udid.checkNeedRequestExternalStoragePermission() before the grant", needed);
		if (needed) {
			// The user grants storage access in the dialog that the game shows.
			shadowOf(activity.getApplication()).grantPermissions(
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Udid.checkNeedSaveUid();
		}
		print("Udid.checkNeedRequestExternalStoragePermission() after the grant",
				Udid.checkNeedRequestExternalStoragePermission());
		print("Device.getUid() after the grant", Device.getUid());
		print("Udid.isPermissionAvailable(WRITE_EXTERNAL_STORAGE)",
				Udid.isPermissionAvailable(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		print("Udid.getMacAddr", Udid.getMacAddr(activity));

		print("Device.getLanguage()", Device.getLanguage());
		Device.clipboardSetText("text from Unity");
		print("Device.clipboardGetText()", Device.clipboardGetText());
		print("Device.getHandSetInfo()", Device.getHandSetInfo());
		print("Device.getVersionName()", Device.getVersionName());
		print("Device.getVersionCode()", Device.getVersionCode());
		// 10,000 free blocks of 4096 bytes in the cache folder.
		ShadowStatFs.registerStats(activity.getCacheDir(), 20000, 10000, 10000);
		print("Device.hasEnoughSpace(30000)", Device.hasEnoughSpace(30000));
		print("Device.hasEnoughSpace(50000)", Device.hasEnoughSpace(50000));

		// The movie lasts 3 seconds; Robolectric's media player decodes nothing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MoviePlayer player = MoviePlayer.sharedInstance();
		player.setFile("intro.mp4", "MovieObject");
		CustomSurfaceView view = showSurface(activity);
		print("MoviePlayer playing", view.getMediaPlayer().isPlaying());
		player.setRect(10, 20, 300, 200);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		print("MoviePlayer.setRect(10, 20, 300, 200) view at", params.leftMargin + "," + params.topMargin
				+ " size " + params.width + "x" + params.height);
		print("MoviePlayer.duration()", player.duration());
		long now = SystemClock.uptimeMillis();
		print("MoviePlayer touched, handled",
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		print("MoviePlayer playing after its end", view.getMediaPlayer().isPlaying());
		player.disposePlayer();
		print("MoviePlayer.disposePlayer() view shown", view.isShown());

		player.setFile("intro.mp4", "MovieObject");
		showSurface(activity);
		player.play();
		print("MoviePlayer shown and playing again", view.isShown() + ", " + view.getMediaPlayer().isPlaying());
	}

	/** Creates the surface of the shown movie view, as Android does once it is on screen. */
	private static CustomSurfaceView showSurface(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		CustomSurfaceView view = (CustomSurfaceView) content.getChildAt(content.getChildCount() - 1);
		view.surfaceCreated(view.getHolder());
		return view;
	}

	private static void print(String job, Object result) {
		System.out.println(job + ": " + result);
	}
}
