// Stand-in for Braze's Firebase listener: a push whose data has the key "_ab" is Braze's own and
// goes to the Braze stand-in; a new token goes there too.
package com.braze.push;

import android.content.Context;

import com.braze.Braze;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class BrazeFirebaseMessagingService extends FirebaseMessagingService {
    private static final String BRAZE_PUSH_KEY = "_ab";

    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        if (!remoteMessage.getData().containsKey(BRAZE_PUSH_KEY)) {
            return false;
        }
        Braze.getInstance(context).handlePush(remoteMessage.getData());
        return true;
    }

    @Override
    public void onNewToken(String token) {
        Braze.getInstance(this).setRegisteredPushToken(token);
    }
}
