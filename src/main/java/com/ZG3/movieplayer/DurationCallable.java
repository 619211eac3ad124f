/*
 * Queries the player's duration, in milliseconds, as a Float, so that the query can run inside a
 * FutureTask on the UI thread.
 */
package com.ZG3.movieplayer;

import java.util.concurrent.Callable;

public class DurationCallable implements Callable<Float> {
    private CustomSurfaceView _surfaceView;

    public DurationCallable(CustomSurfaceView surfaceView) {
        _surfaceView = surfaceView;
    }

    @Override
    public Float call() throws Exception {
        return (float) _surfaceView.getMediaPlayer().getDuration();
    }
}
