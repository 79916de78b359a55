/*
 * Schedules local notifications as AlarmManager alarms that start AlarmService, and cancels them
 * by id. scheduleLocalNotification packs the notification fields into an Intent built by
 * createIntent, and createAlarm wraps that Intent in a PendingIntent keyed by the notification id.
 * Cancelling rebuilds the same Intent so the system can match the existing PendingIntent. Only
 * action, category and target class take part in that match; the extras do not.
 */
package com.king.usdk.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

/**
 * AlarmManager implementation of user notification scheduling
 */
@Keep
public class AlarmScheduler implements NotificationScheduler {
    private static final String TAG = "AlarmScheduler";

    private static final String ALARM_ACTION = "com.king.usdk.notification.ALARM";
    private static final String ALARM_CATEGORY = "com.king.usdk.notification.ALARM";
    private Context context;

    /**
     * Opaque handle passed unchanged to every native Logger call.
     */
    private final long loggerInstance;

    AlarmScheduler(Context context, long logger) {
        this.context = context;
        this.loggerInstance = logger;
    }

    @Override
    public void scheduleLocalNotification(int id, long delay, LocalNotification notification) {
        Intent intent = createIntent();

        intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString(), notification.text);
        intent.putExtra(NotificationSchedulerKeys.KEY_TITLE.toString(), notification.title);
        // Records the class of the scheduling context, which AlarmService reads back as the
        // activity class of the shown notification.
        intent.putExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString(), context.getClass().getName());
        intent.putExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), notification.trackingType);
        intent.putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), notification.titleKey);
        intent.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id);
        intent.putExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString(), notification.mediaPath);
        intent.putExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString(), notification.backgroundPath);
        intent.putExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), notification.textColor);

        createAlarm(context, id, delay, intent);
    }

    /**
     * Every alarm intent has the same target, action and category, so the id passed as request
     * code is what tells the alarms apart.
     */
    private Intent createIntent() {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ALARM_ACTION);
        intent.addCategory(ALARM_CATEGORY);
        return intent;
    }

    private void createAlarm(Context context, int id, long delay, Intent intent) {
        Logger.d(loggerInstance,
                String.format("Scheduling Alarm: In: %d millis, At: %d, for: %d , ", delay, System.currentTimeMillis(), System.currentTimeMillis() + delay));
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The request code is the notification id, so scheduling the same id again reuses the
        // PendingIntent and its alarm, with the new extras.
        PendingIntent serviceIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device; with a delay of 60000 the alarm
        // fires one minute after the current time.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, serviceIntent);
    }

    @Override
    public void cancelAllNotifications(int maxId) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Checks every id from 0 to maxId inclusive, so maxId 3 means four lookups, and a negative
        // maxId cancels nothing.
        for (int i = 0; i <= maxId; i++) {
            cancelNotification(i, alarm);
        }
    }

    private void cancelNotification(int id, AlarmManager alarmManager) {
        Intent intent = createIntent();

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so ids that never had
        // an alarm are only logged as a warning.
        PendingIntent service = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (service != null) {
            Logger.d(loggerInstance, String.format("Cancelling alarm ID %d", id));
            alarmManager.cancel(service);
        } else {
            Logger.w(loggerInstance, String.format("Could not find alarm ID %d", id));
        }
    }
}
