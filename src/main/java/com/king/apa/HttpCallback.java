package com.king.apa;

/**
 * Receives the outcome of one HttpRunnable request: the HTTP status and body, or -1 and the
 * exception message when the request failed.
 */
interface HttpCallback {
    void onRequestCompleted(String id, int responseCode, String response);
}
