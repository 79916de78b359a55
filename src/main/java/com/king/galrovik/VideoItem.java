/*
 * Wraps one MediaPlayer and reports its events to native code, passing every call the handle given
 * to initialize. The constructor wires the player's listeners. prepare sets a data source from a
 * packaged asset or a URL and prepares asynchronously, and onPrefetched fires once the player is
 * ready. The control methods and getters catch IllegalStateException, so a call in the wrong
 * player state prints a stack trace, and getters return 0. release must be the last call, since it
 * nulls mPlayer.
 */
package com.king.galrovik;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;

@Keep
public class VideoItem
{
    private MediaPlayer mPlayer = null;
    private Activity 	mContext = null;
    /**
     * Native handle: 0 until initialize and again after release. Listeners read it when each event
     * fires, so events before initialize carry 0.
     */
    private long 		mInstance = 0;


    public VideoItem(Activity context) {

        mContext = context;
        mPlayer = new MediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);

        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            // Per-listener state so that only transitions are reported. Updates of 40, 70 and 100
            // give onBuffering(40), then onBufferingComplete; 70 is dropped. A 100 that arrives
            // while not buffering is ignored.
            private boolean mBuffering = false;

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if(mBuffering) {
                    if(percent == 100) {
                        mBuffering = false;
                        onBufferingComplete(mInstance);
                    }
                }
                else {
                    if(percent == 100) {
                        return;
                    }

                    mBuffering = true;
                    onBuffering(mInstance, percent);
                }
            }
        });

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaplayer)
            {
                // Reached after prepareAsync finishes, which is the signal that playback can
                // start.
                onPrefetched(mInstance);
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("GALROVIK", "onError" + " what=" + what + " extra=" + extra);

                // The qualifier is needed because inside this listener the name onError refers to
                // the listener's own method.
                VideoItem.this.onError(mInstance);
                // Returning false makes MediaPlayer also call the completion listener, so native
                // code receives onCompleted after onError.
                return false;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp)
            {
                onCompleted(mInstance, mp.getCurrentPosition());
            }
        });

        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d("GALROVIK", "onInfo" + " what=" + what + " extra=" + extra);

                // Info events are only logged; true marks them handled.
                return true;
            }
        });

    }

    public void initialize(long instance) {
        mInstance = instance;
    }

    public void release() {
        // Cleared first, so any later callback carries 0 instead of a stale handle.
        mInstance = 0;
        mPlayer.setOnVideoSizeChangedListener(null);
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
    }

    public void prepare(String url) {

        try {
            if (url.startsWith("content://"))
            {
                AssetFileDescriptor afd = null;
                String filepath = url.substring(11);
                try
                {
                    afd = mContext.getAssets().openFd(filepath);
                    // The offset and length select the asset's bytes inside the packaged file that
                    // the descriptor refers to.
                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                catch(Exception e)
                {
                    // Rethrown to the outer catch, which reports onError; the finally block still
                    // closes the descriptor.
                    throw e;
                }
                finally
                {
                    if(afd != null)
                    {
                        afd.close();
                    }
                }
            }
            else
            {
                mPlayer.setDataSource(url);
            }

            // Returns at once; readiness arrives through onPrefetched and failures through the
            // error listener.
            mPlayer.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
            // A source or prepare failure is reported to native code instead of being thrown to
            // the caller.
            onError(mInstance);
        }

    }

    public void setSurface(Surface surface) {

        try {
            mPlayer.setSurface(surface);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    public boolean isPlaying() {

        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void update(PlayerInterface playerinterface) {

        // A player in the wrong state yields 0, and that 0 is what both receivers get.
        int mili = getCurrentPosition();
        playerinterface.onSeek(mili);

        // 상태를 업데이트 한다.
        onUpdate(mInstance, mili);
    }

    public void play() {

        try {
            mPlayer.start();
            // The position is read after start, so native code gets the position playback resumed
            // from.
            onPlay(mInstance, mPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pause() {

        try {
            mPlayer.pause();
            onPause(mInstance, mPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stop(int type) {

        try {
            // The position is read before stopping, so native code gets where playback was when it
            // ended.
            final long position = mPlayer.getCurrentPosition();
            mPlayer.stop();
            onStop(mInstance, position, type);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int mili) {

        try {
            mPlayer.seekTo(mili);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getDuration() {

        int result = 0;
        try {
            result = mPlayer.getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getCurrentPosition() {

        int result = 0;
        try {
            result = mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getWidth() {

        int result = 0;
        try {
            result = mPlayer.getVideoWidth();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getHeight() {

        int result = 0;
        try {
            result = mPlayer.getVideoHeight();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reports a tap to native code; the type is passed on unchanged.
     */
    public void click(int type) {

        onClick(mInstance, type);
    }

    /**
     * Native callbacks; each takes the handle first so native code can find its own object.
     */
    private native void onPrefetched(long instance);
    private native void onCompleted(long instance, long position);
    private native void onStop(long instance, long position, int type);
    private native void onPause(long instance, long position);
    private native void onPlay(long instance, long position);
    private native void onUpdate(long instance, long position);
    private native void onBuffering(long instance, int percent);
    private native void onBufferingComplete(long instance);
    private native void onError(long instance);
    private native void onClick(long instance, int type);


}
