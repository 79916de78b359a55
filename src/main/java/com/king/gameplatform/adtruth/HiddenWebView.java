package com.king.gameplatform.adtruth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class HiddenWebView {
    private static final String TAG = HiddenWebView.class.getName();

    private AtomicInteger requestIdCounter = new AtomicInteger();
    // Shared by the game thread (launch, pollStatus) and the WebView callbacks on the UI thread.
    private Map<Integer, LoadStatus> loadStatusMap = new ConcurrentHashMap<>();
    private final Activity activity = ActivityHelper.getInstance().getActivity();

    /**
     * Polls the status of the hidden web view load request. If load request has completed with success or error, the
     * load request will also be forgotten.
     *
     * @param requestId id returned by {@link #launch(String)}
     * @return the int value of the request's LoadStatus.State
     */
    public int pollStatus(final int requestId) {
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            if (loadStatus.isDone()) {
                // The client should not call pollStatus again for this requestId after an error or success
                loadStatusMap.remove(requestId);
            }
            // A request stays in the map until it is polled after it has finished, so a finished
            // request that is never polled is never removed. Once removed, its id polls as
            // UNKNOWN.
            return loadStatus.state.stateInt;
        }
        // UNKNOWN covers both an id that was never issued and one that has already been forgotten.
        return LoadStatus.State.UNKNOWN.stateInt;
    }

    /**
     * Starts a hidden inline browser to load a URL and returns the id of the load request.
     */
    public int launch(final String url) {
        Logging.logInfo(TAG, "launch " + url);
        // Ids start at 1 and go up by one with each launch, so they are never reused while the
        // counter does not overflow.
        final LoadStatus loadStatus = new LoadStatus(requestIdCounter.incrementAndGet(), LoadStatus.State.BUSY);
        // The entry is registered as BUSY before any UI work is posted, so a poll while the page
        // loads returns BUSY, not the UNKNOWN of a missing entry.
        loadStatusMap.put(loadStatus.requestId, loadStatus);
        if (isWebViewCorrupt() == false) {
            // The WebView must be created and attached on the UI thread, so launch returns before
            // loading starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView hiddenWebView = new WebView(activity);
                        hiddenWebView.getSettings().setJavaScriptEnabled(true);
                        hiddenWebView.setVisibility(View.GONE);
                        hiddenWebView.setWebViewClient(new HiddenWebViewClient(loadStatus.requestId));
                        final ViewGroup mainContainer = activity.findViewById(android.R.id.content);
                        if (mainContainer != null) {
                            mainContainer.addView(hiddenWebView);
                            hiddenWebView.loadUrl(url);
                            Logging.logInfo(TAG, "started loading URL for request " + loadStatus.requestId);
                        } else {
                            Logging.logInfo(TAG, "Failed to load hidden web view - no ViewGroup from Activity");
                            loadStatus.onLoadError();
                        }
                    } catch (Exception e) {
                        Logging.logInfo(TAG, "Failed to instantiate WebView: " + e.getMessage());
                        loadStatus.onLoadError();
                    }
                }
            });
        } else {
            Logging.logInfo(TAG, "Failed to load hidden web view - Corrupt webView detected");
            // Marked as an error straight away, so the first poll reports LOAD_ERROR and forgets
            // the request.
            loadStatus.onLoadError();
        }
        return loadStatus.requestId;
    }

    private void onLoadSuccess(final int requestId) {
        Logging.logInfo(TAG, "onLoadSuccess " + requestId);
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            loadStatus.onLoadSuccess();
        }
    }

    private void onLoadError(final int requestId) {
        Logging.logInfo(TAG, "onLoadError " + requestId);
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null) {
            loadStatus.onLoadError();
        }
    }

    // On old API levels, the WebView cache database must be openable for the WebView to work
    private final boolean isWebViewCorrupt() {
        // Only API level 8 and below are checked. Newer levels always report the WebView as
        // usable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            try {
                // Opening the database succeeds only if the cache file is readable.
                SQLiteDatabase databaseHandle = activity.openOrCreateDatabase("webviewCache.db", Activity.MODE_PRIVATE, null);
                if (databaseHandle != null) {
                    databaseHandle.close();
                    return false;
                }
            } catch (Throwable t) {
                Logging.logInfo(TAG, this.toString());
            }
            return true;
        } else {
            return false;
        }
    }


    private static class LoadStatus {
        private final int requestId;
        private volatile State state;

        public LoadStatus(final int requestId) {
            this(requestId, State.UNKNOWN);
        }

        public LoadStatus(final int requestId, final State state) {
            this.requestId = requestId;
            this.state = state;
        }

        /**
         * Only terminal states count as done, and only done requests are removed by pollStatus.
         */
        public boolean isDone() {
            return this.state == State.LOAD_SUCCESS || this.state == State.LOAD_ERROR;
        }

        public void onLoadSuccess() {
            this.state = State.LOAD_SUCCESS;
        }

        public void onLoadError() {
            this.state = State.LOAD_ERROR;
        }

        /**
         * Callers receive these integers from pollStatus, so the numbers must stay stable.
         */
        public enum State {
            UNKNOWN(0),
            BUSY(1),
            LOAD_SUCCESS(2),
            LOAD_ERROR(3);

            private int stateInt;

            State(int stateInt) {
                this.stateInt = stateInt;
            }
        }

    }

    /**
     * Internal client reporting the result of the hidden web view load request
     */
    private class HiddenWebViewClient extends WebViewClient {
        private final int requestId;
        /**
         * This latches after the first error, so a later onPageFinished cannot turn the error into
         * a success. Errors after a success still overwrite it.
         */
        private boolean mHiddenWebViewLaunchError = false;

        public HiddenWebViewClient(final int requestId) {
            this.requestId = requestId;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keep following redirects inside the hidden view, loaded here once
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            if (!mHiddenWebViewLaunchError) {
                HiddenWebView.this.onLoadSuccess(requestId);
            }
            // The load is over, with success or error: the hidden view leaves the activity.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!mHiddenWebViewLaunchError) {
                handleWebViewError(String.format("Error in hidden WebView. Error code: %d, description: %s, failingUrl: %s",
                        errorCode, description, failingUrl));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            if (!mHiddenWebViewLaunchError) {
                // The handler is neither told to proceed nor to cancel, and the failure is only
                // recorded as a load error.
                handleWebViewError("SSL error in hidden WebView: " + error.toString());
            }
        }

        private void handleWebViewError(String message) {
            Logging.logError(TAG, message);
            mHiddenWebViewLaunchError = true;
            HiddenWebView.this.onLoadError(requestId);
        }
    }
}
