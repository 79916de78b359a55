/*
 * Service started by the alarms that AlarmScheduler sets: each start intent is read back into a
 * NotificationData and shown through a Notifier. A notification appears only when the intent
 * carries message text and the app is not in the foreground. The Notifier is created in onCreate,
 * before any start command reaches the service.
 */
package com.king.usdk.notification;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class AlarmService extends Service {
    private static final String TAG = AlarmService.class.getSimpleName();
    private Notifier mNotifier;

    @Override
    public IBinder onBind(Intent intent) {
        AndroidLogger.i(TAG, "Got bind intent:" + intent.toString());
        // Binding is not supported, so bind requests get no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifier = new Notifier(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent when it restarts the service; it is logged and
        // ignored.
        if (intent == null) {
            AndroidLogger.e(TAG, "Got NULL intent!");
            // START_NOT_STICKY tells the system not to restart the service with a null intent if
            // it is killed.
            return START_NOT_STICKY;
        }

        AndroidLogger.i(TAG, String.format("Got alarm intent %s", intent.toString()));

        showLocalNotification(intent);
        return START_NOT_STICKY;
    }

    private void showLocalNotification(Intent intent) {
        String notificationText = intent.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString());
        if (notificationText != null && !IntentUtils.applicationInForeground(this))
            mNotifier.showNotification(getNotificationFromIntent(intent, notificationText));
    }

    private NotificationData getNotificationFromIntent(Intent intent, String text) {
        // Missing extras fall back to defaults, id 0 and white text. AlarmScheduler never sets
        // KEY_MESSAGE_ID2, so messageId is null for its alarms.
        int id = intent.getIntExtra(NotificationSchedulerKeys.KEY_ID.toString(), 0);
        String activityClass = intent.getStringExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString());
        String title = intent.getStringExtra(NotificationSchedulerKeys.KEY_TITLE.toString());

        String messageId = intent.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString());
        String trackingType = intent.getStringExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString());
        String titleKey = intent.getStringExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString());
        String mediaPath = intent.getStringExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString());
        String backgroundPath = intent.getStringExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString());
        int textColor = intent.getIntExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), Color.WHITE);

        return new NotificationData(id, activityClass, title, text, messageId, trackingType, titleKey, true, mediaPath, backgroundPath, textColor);
    }

}
