/*
 * Sends a crash report to an HTTP endpoint named by the app's FFCrashSenderHost manifest meta-data
 * and tells a callback whether the report should be removed. dispatchReport checks the host
 * against Android's WEB_URL pattern and starts an AsyncTask. doInBackground gzips the JSON, POSTs
 * it and keeps the response body in mEndpointResponse. onPostExecute, on the main thread, checks
 * that body for an "error" member and reads FFCrashSenderDeleteReport to choose the callback's
 * argument. The callback is invoked only after a 200 response whose body is an error-free JSON
 * object; on any other outcome it is not called.
 */
package com.king.core;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.Keep;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

@Keep
class CrashReportDispatcher {

    private static final String TAG = "CrashReportDispatcher";
    private static final String HOST_META = "FFCrashSenderHost";
    private static final String REMOVE_REPORT_META = "FFCrashSenderDeleteReport";

    private static final String ERROR_KEY_NAME = "error";

    /**
     * Written by doInBackground and read in onPostExecute; it lives on the dispatcher, so tasks
     * started from one instance share it.
     */
    private String mEndpointResponse;

    /**
     * May be null, in which case onPostExecute does nothing.
     */
    private TaskCallback cb;

    interface TaskCallback {
        void didCompleteTask(boolean success);
    }

    CrashReportDispatcher(TaskCallback taskCallback) {
        cb = taskCallback;
    }

    @SuppressLint("StaticFieldLeak")
    @Keep
    private class AsyncTaskRunner extends AsyncTask<String, Void, Integer> {

        /**
         * Checks if an error is found in the response (JSON object) returned by
         * the endpoint.
         * @param endpointResponse Response to check for errors.
         * @return boolean result of the validation.
         */
        private boolean validateEndpointResponse(String endpointResponse) {
            // A 200 response with no lines leaves the body empty, which counts as failure.
            if (endpointResponse.isEmpty()) {
                return false;
            }

            boolean validatedWithoutError = true;

            try {
                // A body that is not a JSON object throws and is caught below as failure: "{}"
                // passes, while {"error":{"code":4,"message":"x"}} fails and logs code 4.
                JSONObject jsonObject = new JSONObject(endpointResponse);
                if (jsonObject.has(ERROR_KEY_NAME)) {
                    // Log the error fields
                    validatedWithoutError = false;
                    JSONObject errorObject = jsonObject.getJSONObject(ERROR_KEY_NAME);
                    if (errorObject != null) {
                        int errorCode = errorObject.getInt("code");
                        String errorMessage = errorObject.getString("message");
                        Logging.logWarning(TAG, "code = " + errorCode + " - message = " + errorMessage);
                    }
                }
            } catch (Exception exception) {
                validatedWithoutError = false;
            }
            return validatedWithoutError;
        }

        /**
         * Sends the gzipped JSON report to the endpoint with a POST request.
         *
         * @param urlAndReport Endpoint URL followed by the JSON message to send.
         * @return 0 if the endpoint answered with HTTP 200, 1 otherwise
         */
        @Override
        protected Integer doInBackground(String... urlAndReport) {
            // Starts at failure, so every path except a 200 response returns 1.
            int ret = 1;
            // Expects exactly the two arguments passed by dispatchReport: host, then report.
            String urlString = urlAndReport[0];
            String jsonMessage = urlAndReport[1];
            if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(jsonMessage)) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection instanceof HttpsURLConnection) {
                        SSLContext sslcontext = SSLContext.getInstance("TLS");
                        // Null key and trust managers make the context use the platform defaults,
                        // with a new SecureRandom.
                        sslcontext.init(null, null, new SecureRandom());
                        ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
                    }
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Content-Encoding", "gzip");

                    // Body is the UTF-8 JSON compressed with gzip, matching the Content-Encoding
                    // header set above.
                    GZIPOutputStream gzip = new GZIPOutputStream(urlConnection.getOutputStream());
                    gzip.write(jsonMessage.getBytes(StandardCharsets.UTF_8));
                    // finish flushes the gzip trailer; the request body must be complete before
                    // getResponseCode sends it. close then frees the deflater.
                    gzip.finish();
                    gzip.close();

                    // Only exactly 200 counts; other 2xx codes such as 201 or 204 leave ret at 1.
                    if (urlConnection.getResponseCode() == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        while ((inputLine = in.readLine()) != null) {
                            // readLine strips line endings, so each line gets "\n" back; a
                            // non-empty body always ends with a newline.
                            response.append(inputLine + "\n");
                        }

                        in.close();

                        mEndpointResponse = response.toString();
                        ret = 0;
                    }

                } catch (MalformedURLException e) {
                    Logging.logInfo(TAG, "Malformed URL " + urlString + " - " + e.getMessage());
                } catch (Exception e) {
                    Logging.logInfo(TAG, "Cannot connect to the endpoint " + urlString + " - " + e.getMessage());
                } finally {
                    // Runs on every path, including after exceptions, so the connection is always
                    // released.
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            Logging.logInfo(TAG, "Failed to close connection - " + e.getMessage());
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (cb != null && status == 0 && validateEndpointResponse(mEndpointResponse)){
                // Defaults to true: if the meta-data lookup throws one of the exceptions caught
                // below, the report is still marked for removal. A missing key yields false from
                // getBoolean.
                boolean removeReport = true;

                try {
                    removeReport = ActivityHelper.getInstance().getActivity().getPackageManager()
                            .getApplicationInfo(ActivityHelper.getInstance().getActivity().getPackageName(),
                                    PackageManager.GET_META_DATA)
                            .metaData.getBoolean(REMOVE_REPORT_META);
                } catch (PackageManager.NameNotFoundException e) {
                    Logging.logError(TAG, "Failed to load " + REMOVE_REPORT_META + " meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Logging.logError(TAG, "Failed to load " + REMOVE_REPORT_META + " meta-data, NullPointer: " + e.getMessage());
                }

                // Runs on the main thread, as onPostExecute does.
                cb.didCompleteTask(removeReport);
            }
        }
    }

    void dispatchReport(String report) {
        try {
            // A manifest without any meta-data makes metaData null, and the resulting
            // NullPointerException is caught below.
            String host = ActivityHelper.getInstance().getActivity().getPackageManager()
                    .getApplicationInfo(ActivityHelper.getInstance().getActivity().getPackageName(),
                            PackageManager.GET_META_DATA)
                    .metaData.getString(HOST_META);
            if (!TextUtils.isEmpty(host)) {
                // Only the lowercase copy is checked; the original host string is what gets sent.
                String lowerCaseHost = host.toLowerCase();
                Matcher matcher = Patterns.WEB_URL.matcher(lowerCaseHost);
                if (matcher.matches()) {
                    // A new task per report, since an AsyncTask instance can be executed only
                    // once.
                    new AsyncTaskRunner().execute(host, report);
                } else {
                    Logging.logError(TAG, "Failed to process " + HOST_META + " meta-data, invalid format " + host);
                }
            } else {
                Logging.logError(TAG, "Failed to load " + HOST_META + " meta-data, no endpoint defined, crash report won't be sent");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logging.logError(TAG, "Failed to load " + HOST_META + " meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Logging.logError(TAG, "Failed to load " + HOST_META + " meta-data, NullPointer: " + e.getMessage());
        }
    }
}
