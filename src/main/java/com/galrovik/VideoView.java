/*
 * Shows a MediaPlayer's video on a SurfaceView, pausing playback when the surface is destroyed and
 * restarting it when the surface returns. mSurfaceExist tracks whether a surface is available, and
 * mMediaPaused records whether suspend paused the player, so resume restarts only playback that
 * suspend stopped. Surface creation and size changes also call GalrovikSDK.updateAdLayout.
 * onMovieStarted and onMovieFinished switch between a visible, transparent view and a hidden one
 * with a black background.
 */
package com.galrovik;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder   mHolder;
    private static final String TAG = "GalrovikSDK";
    private boolean         mSurfaceExist;
    private boolean         mMediaPaused;

    public VideoView(Context context, MediaPlayer mp) {
        super(context);
        mMediaPlayer = mp;
        
        mHolder = getHolder();
        
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setBackgroundColor(Color.BLACK);
        // The black background covers the surface until onMovieStarted makes it transparent.
        setWillNotDraw(true);
    }
    
    public void onMovieFinished()
    {
        setWillNotDraw(true);
        setBackgroundColor(Color.BLACK);
        setVisibility(View.GONE);
    }
    
    public void onMovieStarted()
    {
        setWillNotDraw(false);
        // A transparent background lets the video surface show through the view.
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(View.VISIBLE);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(GalrovikSDK.sLogging) Log.d(TAG, "surfaceChanged called");
        GalrovikSDK.updateAdLayout(true);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if(GalrovikSDK.sLogging) Log.d(TAG, "surfaceDestroyed called");
        // suspend sets mMediaPaused, so the next surfaceCreated restarts playback.
        if (!mMediaPaused)
            suspend();
        mSurfaceExist = false;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if(GalrovikSDK.sLogging) Log.d(TAG, "surfaceCreated called");
        mSurfaceExist = true;
        // Attaches the display before resuming; resume needs mSurfaceExist, which is set just
        // above.
        mMediaPlayer.setDisplay(mHolder);
        if (mMediaPaused)
            resume();
        GalrovikSDK.updateAdLayout(true);
    }
    
    public void suspend()
    {
        // IllegalStateException is swallowed when the player cannot pause, leaving mMediaPaused
        // false.
        try {
            if (!mMediaPaused)
            {
                mMediaPlayer.pause();
                mMediaPaused = true;
            }
        } catch (IllegalStateException e) {}
    }
    
    public void resume()
    {
        try {
            // Does nothing until a surface exists; the flag is cleared before start, so a failing
            // start still leaves it cleared.
            if (mSurfaceExist && mMediaPaused)
            {
                mMediaPaused = false;
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e) {}
    }
}
