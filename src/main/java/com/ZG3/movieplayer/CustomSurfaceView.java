/*
 * Plays a movie from the app's assets on this view's own drawing surface through one MediaPlayer
 * that the view owns. The constructor registers the view as its own holder callback, so
 * surfaceCreated opens the asset, passes its byte range to the player, prepares it and starts
 * playback on that surface. surfaceChanged attaches the display again. getMediaPlayer exposes the
 * player so other code can add listeners, start or stop it, or read its duration.
 */
package com.ZG3.movieplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private MediaPlayer _mediaPlayer;
	private Context _context;
	private SurfaceHolder holder;
	private String _fileName;
	private int _orientation;
	private int _moviePos;
	private int _top, _left, _width, _height;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {

	        super.onConfigurationChanged(newConfig);
	}
	
	@SuppressWarnings("deprecation")
	public  CustomSurfaceView(Context context, String fileName, int orientation) {
		super(context);
		_context = context;
		holder = getHolder();
	    // Registering here is what makes surfaceCreated run once the surface exists; without it
	    // the movie is never loaded or started.
	    holder.addCallback(this);  
        _fileName = fileName;
        _orientation = orientation;		
		// Created in the constructor, before any surface exists, so listeners can be attached to
		// the player before playback begins.
		_mediaPlayer = new MediaPlayer();
		_moviePos = 0;
	}
	
	public void setRect(int left, int top, int width, int height) {
		_top = top;
		_left = left;		
		_width = width;		
		_height = height;
	}
	
	public MediaPlayer getMediaPlayer()
	{
		return _mediaPlayer;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
				
	    // Without the file, or a movie that can be prepared, there is nothing to start.
	    AssetFileDescriptor afd = null;
	    try {
	       afd = _context.getAssets().openFd(_fileName);
	    }
	    catch (Exception e) {
	       Log.d("Movie Player", "openFd Error: ", e);
	       return;
	    }

	    try {
	    	// The offset and length pick out the movie's bytes inside the asset file; a failure is
	    	// only logged, and the prepare step below decides whether playback starts.
	    	getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    }
	    catch (Exception e) {
	       Log.d("Movie Player", "setDataSource Error: ", e);
	    }
	    // The player keeps its own copy of the descriptor.
	    try {
	    	afd.close();
	    }
	    catch (Exception e) {
	    }
	    
	    try {
	    	// prepare is synchronous, so it blocks the thread delivering the surface callback
	    	// until the movie is ready.
	    	getMediaPlayer().prepare();
	    }
	    catch (Exception e) {
	       Log.d("Movie Player", "prepare Error: ", e);
	       return;
	    }
	    
	    // The display is set before start so that the frames go to this view's surface.
	    _mediaPlayer.setDisplay(holder);
		_mediaPlayer.start();		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    // Attaches the player to the holder again after a format or size change.
	    _mediaPlayer.setDisplay(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}
