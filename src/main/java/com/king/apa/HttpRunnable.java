/*
 * Performs one POST with 60-second connect and read timeouts, reads the response body as UTF-8
 * text, and reports id, status and body through the callback. Any exception is reported instead,
 * with status -1 and the exception message.
 */
package com.king.apa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRunnable implements Runnable {

    String mId;
    String mUri;
    String mContentType;
    String mPostData;
    HttpCallback mCallback;

    public HttpRunnable(String id, String url, String contentType, String postData, HttpCallback callback) {
        mId = id;
        mUri = url;
        mContentType = contentType;
        mPostData = postData;
        mCallback = callback;
    }

    public void run() {
        HttpURLConnection con = null;
        try {
            URL connectURL = new URL(mUri);
            con = (HttpURLConnection) connectURL.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);

            // The same media type is sent as both the request body type and the accepted response
            // type.
            con.setRequestProperty("Content-Type", mContentType);
            con.setRequestProperty("Accept", mContentType);
            OutputStream os = null;
            // With null post data, no body is written.
            if (mPostData != null)
            {
                os = con.getOutputStream();
                byte[] input = mPostData.getBytes("utf-8");
                os.write(input, 0, input.length);
                os.flush();
            }

            int responseCode = con.getResponseCode();
            // For error statuses such as 404, HttpURLConnection throws here, so those requests
            // reach the callback as -1 rather than with their status code.
            InputStream is = con.getInputStream();

            if (mCallback != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = reader.readLine()) != null) {
                    // Lines are trimmed and joined without separators, so a body of "a \n b"
                    // arrives as "ab".
                    response.append(responseLine.trim());
                }

                mCallback.onRequestCompleted(mId, responseCode, response.toString());
            }

            // On an exception these closes are skipped; the disconnect below still closes them.
            if (os != null) os.close();
            if (is != null) is.close();

        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onRequestCompleted(mId, -1, e.getMessage());
            }
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (con != null) con.disconnect();
        }
    }
}
