/*
 * A lazily created singleton that Unity script calls to show an asset movie over the game view.
 * setFile must come first: on the UI thread it creates or re-shows the surface view and wires both
 * playback completion and a touch to one Unity callback. setRect, play and disposePlayer then act
 * on that view, and each is posted to the UI thread. duration blocks its caller until the UI
 * thread returns the value.
 */
package com.ZG3.movieplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.FutureTask;

public class MoviePlayer {
	
	private static MoviePlayer _mp = null;	
	private CustomSurfaceView _surfaceView = null;		
	private Context _context;
	private int _top, _left, _width, _height;
	private int _orientation;
	private String _unityObjectName;
	private String _fileName;
	
	/**
	 * The activity and its requested orientation are captured only on the first call; later calls
	 * return the same object.
	 */
	public static MoviePlayer sharedInstance() {
		
		if (_mp == null) {
			_mp = new MoviePlayer();
			_mp._context = UnityPlayer.currentActivity;
			_mp._orientation = UnityPlayer.currentActivity.getRequestedOrientation();	 
		}
				
		return _mp;
	}
		
	public void setFile(String fileName, String unityObjectName) {
		
		// Stored before posting, because the runnable reads these fields later on the UI thread.
		_unityObjectName = unityObjectName;		
		_fileName = fileName;
				
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The view is created only on the first call and is reused after that.
				if(_surfaceView == null)
					_surfaceView = new CustomSurfaceView(_context, _fileName, _orientation);
				_surfaceView.setVisibility(View.VISIBLE);

				_surfaceView.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Calls MoviePlayerFinishCallback with an empty argument on the Unity
						// object named by the caller.
						UnityPlayer.UnitySendMessage(_unityObjectName, "MoviePlayerFinishCallback", "");
					}
				});
				// A touch on the movie ends it just like playback completion does
				_surfaceView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						UnityPlayer.UnitySendMessage(_unityObjectName, "MoviePlayerFinishCallback", "");
						// Returning true consumes the touch so that it is not passed on.
						return true;
					}
				});

				DisplayMetrics dm = new DisplayMetrics();
			    UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			    final int screenWidth = dm.widthPixels;
			    final int screenHeight = dm.heightPixels;
				
				// Sized to the full display, so a 1920×1080 screen gives 1920×1080 params; the
				// margins come from the last setRect and are 0 if it was never called.
				_surfaceView.setRect(0, 0, screenWidth, screenHeight);
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
				surfaceViewParams.setMargins(_left, _top, 0, 0);		
				_surfaceView.setLayoutParams(surfaceViewParams);				
				// The kept view is already in the layout after the first call: shown again, not added twice.
				if (_surfaceView.getParent() == null)
					UnityPlayer.currentActivity.addContentView(_surfaceView, surfaceViewParams);	
				
				// Puts the surface above the window, so the movie covers the Unity view.
				_surfaceView.setZOrderOnTop(true);
			}
		});         
	}
	
	/**
	 * Must follow setFile, which creates the view that the runnable uses; the bounds are pixels,
	 * with left and top applied as margins.
	 */
	public void setRect(int left, int top, int width, int height) {
		_top = top;
		_left = left;		
		_width = width;		
		_height = height;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				_surfaceView.setRect(_left, _top, _width, _height);
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(_width, _height);
				surfaceViewParams.setMargins(_left, _top, 0, 0);		
				_surfaceView.setLayoutParams(surfaceViewParams);				
			}
		});
	}
	
	public void play() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				_surfaceView.getMediaPlayer().start();		
			}
		});
	}

	public void disposePlayer() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {		
				// The view is hidden but stays in the layout, so a later setFile only has to show
				// it again.
				_surfaceView.getMediaPlayer().stop();
				_surfaceView.setVisibility(View.GONE);				
			}
		});
	}
	
	// Reads the duration on the UI thread and waits for the result
	public float duration() {
		DurationCallable durationCallable = new DurationCallable(_surfaceView);
		FutureTask<Float> futureTask = new FutureTask<Float>(durationCallable);
		UnityPlayer.currentActivity.runOnUiThread(futureTask);
		try {
			// Waits until the UI thread has run the task; any failure or interruption returns 0.
			return futureTask.get();
		} catch (Exception e) {
			Log.d("Movie Player", "Get duration failed!");
			return 0;
		}
	}
}
