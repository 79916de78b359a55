/*
 * Handles push data in two ways. It hands out notification ids from a counter kept in shared
 * preferences. It also turns a push's extras into a PROCESS event with a JSON payload, then starts
 * AlarmService with the same extras.
 */
package com.king.usdk.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class PushIntentUtils {
    private static final String PREFERENCES = "push_notifications";
    private static final String NEXT_ID = "next_notification_id";

    /**
     * A counter kept in the app's preferences, so ids stay fresh across restarts.
     */
    public static synchronized int getNextNotifId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The counter starts at 0 and commit writes synchronously; the lock covers callers in this
        // process only, and after Integer.MAX_VALUE the stored value wraps to Integer.MIN_VALUE.
        int id = prefs.getInt(NEXT_ID, 0);
        prefs.edit().putInt(NEXT_ID, id + 1).commit();
        return id;
    }

    /**
     * Queues the PROCESS event for the engine and shows the message through AlarmService.
     */
    public static void SendMessage(Bundle extras, Context context) {
        JSONObject payload = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                // Each value is stored as its String.valueOf text, so a null extra becomes "null";
                // an exception ends the loop, but the partial payload is still queued.
                payload.put(key, String.valueOf(extras.get(key)));
            }
        } catch (Exception e) {
            AndroidLogger.ex("PushIntentUtils", "Building the payload", e);
        }
        NotificationCache.add(new NotificationCache.OnNotificationRunnable(
                extras.getString(NotificationSchedulerKeys.KEY_TITLE_KEY.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString()),
                payload.toString(), NotificationCache.NotificationType.PROCESS));

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtras(extras);
        context.startService(intent);
    }
}
