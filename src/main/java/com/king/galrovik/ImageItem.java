/*
 * Loads an image for native code and reports playback events back to it. initialize stores a
 * native handle that each native call passes along. prepare decodes the source on an AsyncTask,
 * keeps the Bitmap for getBitmap, then calls onPrefetched or onError. play, pause and stop forward
 * with position 0, click forwards its flags, and release zeroes the handle.
 */
package com.king.galrovik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.InputStream;
import java.net.URL;

@Keep
public class ImageItem implements MediaItem {
    private Activity mContext;

    private long mInstance;
    private Bitmap mBitmap;

    public ImageItem(Activity context) {
        mContext = context;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void initialize(long instance) {
        mInstance = instance;
    }

    public void release() {
        mInstance = 0;
    }

    public int getType() {
        return 0;
    }

    public void prepare(String source) {
        new DecodeTask().execute(source);
    }

    public void play() {
        onPlay(mInstance, 0);
    }

    public void pause() {
        onPause(mInstance, 0);
    }

    public void stop(int flags) {
        onStop(mInstance, 0, flags);
    }

    public void click(int flags) {
        onClick(mInstance, flags);
    }

    private native void onPrefetched(long instance);

    private native void onError(long instance);

    private native void onPlay(long instance, long position);

    private native void onPause(long instance, long position);

    private native void onStop(long instance, long position, int flags);

    private native void onCompleted(long instance, long position);

    private native void onClick(long instance, int flags);

    private class DecodeTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            String input = params[0];
            if (input.contains("://") == false) {
                input = "file://" + input;
            }
            InputStream stream = null;
            try {
                stream = new URL(input).openStream();
                // decodeStream gives null for undecodable data without throwing, so onPrefetched
                // still runs and getBitmap then returns null.
                mBitmap = BitmapFactory.decodeStream(stream);
                onPrefetched(mInstance);
            } catch (Exception ex) {
                ex.printStackTrace();
                onError(mInstance);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
}
