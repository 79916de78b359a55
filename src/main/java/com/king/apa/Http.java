/*
 * Queues HTTP POST requests as HttpRunnable tasks on a single background thread, so requests run
 * one at a time in submission order. Each result is passed to native code together with the stored
 * instance handle. After resetHttpInstance, post queues nothing and queued tasks are dropped.
 */
package com.king.apa;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class Http implements HttpCallback {

    private long mHttpInstance;
    private ExecutorService mExecutor = null;

    private static final String TAG = "Http";

    public Http(long httpInstance) {
        super();

        synchronized (this) {
            this.mHttpInstance = httpInstance;
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public void resetHttpInstance() {
        synchronized (this) {
            this.mHttpInstance = 0;
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public void post(String id, String url, String contentType, String postData) {
        if (mExecutor != null) {
            HttpRunnable runnable = new HttpRunnable(id, url, contentType, postData, this);
            mExecutor.execute(runnable);
        }
    }

    @Override
    public void onRequestCompleted(String id, int responseCode, String response) {
        // A code of -1 marks a failure reported by HttpRunnable's catch block, where response
        // holds the exception message.
        if (responseCode == -1)
            Log.w("failure Response", String.valueOf(response));
        else
            Log.i(TAG, response);

        Http.onCallback(mHttpInstance, id, responseCode, response);
    }

    public static native void onCallback(long instance, String id, int responseCode, String response);
}
