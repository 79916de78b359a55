/*
 * Turns a tap or dismissal broadcast from a posted notification into a queued NotificationCache
 * event, reading the title key, tracking type and message id from the nested tap intent. On a tap
 * it then also starts that intent.
 */
package com.king.usdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

/**
 * Hears a shown notification's tap and dismissal: queues the event for the engine and, on a tap,
 * opens the activity the notification names.
 */
@Keep
public class NotificationEventReceiver extends BroadcastReceiver {
    static final String ACTION_CLICK = "com.king.usdk.notification.CLICK";
    static final String ACTION_DISMISS = "com.king.usdk.notification.DISMISS";
    static final String EXTRA_LOCAL = "local";
    static final String EXTRA_TAP = "tap";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean click = ACTION_CLICK.equals(intent.getAction());
        // Defaults to true, so a broadcast that lacks the extra is reported as a local
        // notification event.
        boolean local = intent.getBooleanExtra(EXTRA_LOCAL, true);
        Intent tap = intent.getParcelableExtra(EXTRA_TAP);
        // For example, CLICK with local false gives CLICK, and DISMISS with local true gives
        // LOCAL_DISCARDED; any action other than CLICK counts as a dismissal.
        NotificationCache.NotificationType type = click
                ? (local ? NotificationCache.NotificationType.LOCAL_CLICK : NotificationCache.NotificationType.CLICK)
                : (local ? NotificationCache.NotificationType.LOCAL_DISCARDED : NotificationCache.NotificationType.DISCARDED);
        NotificationCache.add(new NotificationCache.OnNotificationRunnable(
                tap.getStringExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString()),
                tap.getStringExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString()),
                tap.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString()), type));
        if (click) {
            context.startActivity(tap);
        }
    }
}
