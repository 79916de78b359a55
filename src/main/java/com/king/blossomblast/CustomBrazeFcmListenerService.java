/*
 * Receives Firebase push messages and first offers each one to Braze's handler. A message Braze
 * does not claim is copied key by key into a Bundle, given a fresh notification id and passed to
 * PushIntentUtils.SendMessage for local display. Token refreshes are left to the Braze base class.
 */
package com.king.blossomblast;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.king.usdk.notification.AndroidLogger;
import com.king.usdk.notification.NotificationSchedulerKeys;
import com.king.usdk.notification.PushIntentUtils;

import java.util.Map;

@Keep
public class CustomBrazeFcmListenerService extends BrazeFirebaseMessagingService {

    private static final String TAG = CustomBrazeFcmListenerService.class.getSimpleName();

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // True when Braze recognised the payload as its own and handled it; nothing else is done
        // for it here.
        final boolean wasBrazeNotification = BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage);

        if (wasBrazeNotification) {
            AndroidLogger.d(TAG, "onMessageReceived: BrazeSDK notification processed");
        } else {
            AndroidLogger.d(TAG, "onMessageReceived: Not BrazeSDK notification: " + remoteMessage.getData().get(NotificationSchedulerKeys.KEY_MESSAGE.toString()));

            Bundle extras = new Bundle();
            Map<String, String> data = remoteMessage.getData();

            for (String key : data.keySet()) {
                extras.putString(key, data.get(key));
            }

            // Put after the copy loop, so a payload key with the same name is overwritten by the
            // newly allocated id.
            extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(this));

            PushIntentUtils.SendMessage(extras, this);
        }
    }
}
