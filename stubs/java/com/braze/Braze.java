// Stand-in for the Braze SDK (its events go to Braze's servers, which can't be had here): it keeps
// what the app hands it, one line each, for a run or a test to read.
package com.braze;

import android.content.Context;

import com.braze.models.outgoing.BrazeProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Braze {
    private static final Braze sInstance = new Braze();
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Ignores the context, which Braze uses to read its configuration.
     */
    public static Braze getInstance(Context context) {
        return sInstance;
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(mEvents);
    }

    private synchronized void keep(String event) {
        mEvents.add(event);
    }

    public void logCustomEvent(String eventName, BrazeProperties properties) {
        keep("event " + eventName + " " + properties);
    }

    public void changeUser(String userId) {
        keep("user " + userId);
    }

    public void setRegisteredPushToken(String token) {
        keep("token " + token);
    }

    public void handlePush(Map<String, String> data) {
        keep("push " + new java.util.TreeMap<>(data));
    }
}
