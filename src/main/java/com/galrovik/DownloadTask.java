/*
 * Reads the bytes behind a URL or local file path into memory on a background thread, optionally
 * cutting them off at a size cap, and reports the outcome to a listener. onPreExecute takes a
 * partial wake lock that onPostExecute or onCancelled releases. doInBackground opens either a file
 * stream or an HTTP connection and copies 4096-byte chunks into a buffer. Its finally block stores
 * the bytes in mResult and calls onDownloadCompleted or onDownloadFailed, so the listener runs on
 * the background thread. The returned string is non-null only for a failure and is shown as a
 * debug toast.
 */
package com.galrovik;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context         mContext    = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Byte cap; 0 means no limit.
     */
    private int mMaxSize = 0;
    /**
     * Set only when the cap cut data off.
     */
    private boolean mDataWasCapped = false;
    /**
     * Filled in the finally block, even after a failure or cancellation, so it may hold partial
     * data.
     */
    private byte[] mResult;
    public interface OnDownloadCompleted {
        public void onDownloadCompleted(DownloadTask task, byte[] data);
        public void onDownloadFailed(DownloadTask task, String message);
    }

    private OnDownloadCompleted mListener = null;

    public DownloadTask(Context context, OnDownloadCompleted listener, int maxSize)
    {
        mContext = context;
        // Zero or negative sizes both become 0, meaning no limit.
        mMaxSize = (maxSize > 0) ? maxSize : 0;
        mListener = listener;
    }

    public byte[] getResult()
    {
        return mResult;
    }
    
    public boolean dataWasCapped() {
    	return mDataWasCapped;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // keep the CPU running during the download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // Released in onPostExecute, or in onCancelled when the task is cancelled instead.
        mWakeLock.acquire();
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        // AsyncTask calls this only for tasks that were not cancelled.
        mWakeLock.release();
        if (result != null) {
            GalrovikSDK.showDebugToast("Download error: "+result);
        }
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream outputBuffer = null;
        String failure = null;
        
        try {
            try {
                if (sUrl[0].startsWith("file://")) {
                    File localFile = new File(sUrl[0].substring(7));
                    input = new FileInputStream(localFile);
                } else {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                }
            } catch (Exception e) {
                // fall back to treating the argument as a plain file path
                try {
                    // A bare path such as "/sdcard/a.bin" makes the URL constructor throw, so it
                    // is opened here; if that also fails, the first exception goes to the outer
                    // catch.
                    File localFile = new File(sUrl[0]);
                    input = new FileInputStream(localFile);
                    connection = null;
                } catch (Exception ignored) {
                    throw e;
                }
            }

            if (connection != null) {
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly keep an error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returned before a buffer exists, so the finally block leaves mResult null
                    // and reports "No data received".
                    return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                }

                // download the file
                input = connection.getInputStream();
            }
            outputBuffer = new ByteArrayOutputStream();

            byte data[] = new byte[4096];
            int count;
            int remaining = mMaxSize;
            boolean capped = false;
            while ((count = input.read(data)) != -1) {
                // stop when the task is cancelled
                if (isCancelled()) {
                    input.close();
                    break;
                }

                // With a cap of 10000, two reads of 4096 leave 1808, and a third read of 4096 is
                // cut to 1808 and ends the loop at exactly 10000 bytes.
                if (mMaxSize != 0) {
                    if (remaining < count) {
                        count = remaining;
                        capped = true;
                    }

                    remaining -= count;
                }

                // writing to buffer
                if (count > 0) {
                    outputBuffer.write(data, 0, count);
                }

                if (capped)
                {
                    mDataWasCapped = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Reported here; setting failure stops the finally block from reporting a second time.
            failure = e.toString();
            mListener.onDownloadFailed(this, failure);
            return failure;
        } finally {
            try {
                if (outputBuffer != null) {
                    mResult = outputBuffer.toByteArray();
                    outputBuffer.close();
                }

                if (input != null)
                    input.close();

                // A failure the catch has reported is not reported again. mResult is null only when
                // no buffer was created, which is when the server refused the request; a
                // cancelled task's data is partial.
                if (failure == null && mResult != null && !isCancelled())
                {
                    mListener.onDownloadCompleted(this, mResult);
                } else if (failure == null) {
                    mListener.onDownloadFailed(this, isCancelled() ? "Cancelled" : "No data received");
                }
            } catch (IOException ignored) {
                // Covers close failures, which can arrive after a completion was already reported.
                mListener.onDownloadFailed(this, "Internal exception");
            }

            if (connection != null)
                connection.disconnect();
        }
        // Null means success, so onPostExecute shows no toast.
        return null;
    }
}
