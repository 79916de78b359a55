/*
 * Contract for scheduling a local notification by id and delay, or cancelling.
 */
package com.king.usdk.notification;

import androidx.annotation.Keep;

@Keep
public interface NotificationScheduler {
    void scheduleLocalNotification(int id, long delay, LocalNotification notification);

    void cancelAllNotifications(int maxId);
}
