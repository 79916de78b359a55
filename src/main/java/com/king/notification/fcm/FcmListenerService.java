/*
 * Receives Firebase push messages and hands them to the notification pipeline: each key of the
 * message's data map is copied as a string extra into a Bundle, a notification id from
 * PushIntentUtils is added, and the Bundle goes to PushIntentUtils.SendMessage with this service
 * as the context.
 */
package com.king.notification.fcm;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.king.logging.Logging;
import com.king.usdk.notification.NotificationSchedulerKeys;
import com.king.usdk.notification.PushIntentUtils;

import java.util.Map;

@Keep
public class FcmListenerService extends FirebaseMessagingService {
    private static final String TAG = FcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logging.logInfo(TAG, "onMessageReceived " + remoteMessage.getData().get(NotificationSchedulerKeys.KEY_MESSAGE.toString()));
        Bundle extras = new Bundle();
        Map<String, String> data = remoteMessage.getData();
        for (String key : data.keySet()) {
            extras.putString(key, data.get(key));
        }

        // The id is put after the data copy, so it replaces any data entry with the same key, and
        // it is stored as an int rather than a string.
        extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(this));
        PushIntentUtils.SendMessage(extras, this);
    }
}
