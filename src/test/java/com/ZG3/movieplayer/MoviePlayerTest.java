/*
 * Drives the shared MoviePlayer through a full cycle of showing, placing, playing, timing and
 * disposing a movie on a fresh activity in each test. Robolectric neither decodes media nor
 * creates surfaces, so every source reports 3000 ms and show() calls surfaceCreated itself on the
 * view that setFile added. Callbacks to the game are counted from the log lines that
 * UnitySendMessage writes under the "Unity" tag.
 */
package com.ZG3.movieplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
	/**
	 * The game object given to setFile, followed by the method name the player is expected to
	 * call.
	 */
	private static final String CALLBACK = "MovieObject.MoviePlayerFinishCallback";
	private Activity activity;
	private MoviePlayer player;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The player is bound to the activity of its first call: each test gets a new one.
		ReflectionHelpers.setStaticField(MoviePlayer.class, "_mp", null);
		player = MoviePlayer.sharedInstance();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Calls setFile and creates the surface of the movie view, as Android does once it is shown. */
	private CustomSurfaceView show(String fileName) {
		player.setFile(fileName, "MovieObject");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Assumes the movie view is the last child of the content view; any view added after it
		// would break the cast.
		CustomSurfaceView view = (CustomSurfaceView) content.getChildAt(content.getChildCount() - 1);
		view.surfaceCreated(view.getHolder());
		return view;
	}

	private static int callbacks() {
		int count = 0;
		// Counts every matching message, so two callbacks of the same name count as two.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.contains(CALLBACK))
				count++;
		return count;
	}

	@Test
	public void setFilePlaysTheMovieAndCallsBackOnTouchAndEnd() {
		CustomSurfaceView view = show("intro.mp4");
		assertTrue(view.isShown());
		assertTrue(view.getMediaPlayer().isPlaying());
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A touch sends one finish callback at once.
		assertEquals(1, callbacks());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(view.getMediaPlayer().isPlaying());
		// Reaching the end after 3000 ms still sends its own callback after the earlier touch,
		// making two in all.
		assertEquals(2, callbacks());
	}

	@Test
	public void setRectMovesAndSizesTheView() {
		CustomSurfaceView view = show("intro.mp4");
		// Arguments map to left margin, top margin, width and height, in that order.
		player.setRect(10, 20, 300, 200);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
	}

	@Test
	public void playResumesThePausedMovie() {
		CustomSurfaceView view = show("intro.mp4");
		view.getMediaPlayer().pause();
		player.play();
		assertTrue(view.getMediaPlayer().isPlaying());
	}

	@Test
	public void disposePlayerStopsAndHidesTheMovie() {
		CustomSurfaceView view = show("intro.mp4");
		player.disposePlayer();
		assertFalse(view.getMediaPlayer().isPlaying());
		// Dispose hides the view with GONE instead of removing it, which is what lets a later
		// setFile reuse it.
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void durationIsTheMovieLengthInMilliseconds() {
		show("intro.mp4");
		// The duration is a float in milliseconds and equals the 3000 ms that the media info
		// reports.
		assertEquals(3000f, player.duration(), 0f);
	}

	@Test
	public void missingMovieIsLoggedWithoutThrowing() {
		show("missing.mp4");
		// A file that cannot be opened is logged under "Movie Player" with an "openFd Error"
		// prefix instead of throwing.
		assertTrue(ShadowLog.getLogsForTag("Movie Player").get(0).msg.startsWith("openFd Error"));
		// Nothing after the missing file is tried on the player.
		assertEquals(1, ShadowLog.getLogsForTag("Movie Player").size());
	}

	@Test
	public void secondSetFileAfterDisposeShowsTheKeptViewAndPlaysAgain() {
		CustomSurfaceView view = show("intro.mp4");
		player.disposePlayer();
		// The second setFile shows the same view instance again instead of adding a new one.
		assertEquals(view, show("intro.mp4"));
		player.play();
		assertTrue(view.isShown());
		assertTrue(view.getMediaPlayer().isPlaying());
	}
}
