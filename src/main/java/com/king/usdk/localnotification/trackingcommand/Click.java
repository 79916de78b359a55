package com.king.usdk.localnotification.trackingcommand;

import androidx.annotation.Keep;

import com.king.usdk.localnotification.LocalNotificationNativeCodeCallbacks;

/**
 * Tracking command that represents a notification click event.
 */
@Keep
public class Click implements NotificationTrackingCommand {

    /**
     * The fields are final, so a command always reports the values it was built with.
     */
    private final String titleKey;
    private final String trackingType;

    /**
     * Creates an object to represent a notification click
     * @param titleKey notification titleKey
     * @param trackingType notification tracking type
     */
    public Click(String titleKey, String trackingType) {
        this.titleKey = titleKey;
        this.trackingType = trackingType;
    }

    /**
     * Reports the click (with metadata) to native code
     * @param clockId clock ID
     */
    @Override
    public void run(long clockId) {
        // The native callback takes trackingType before titleKey, the reverse of the constructor's
        // order. Swapping them here would report each value under the other's name.
        LocalNotificationNativeCodeCallbacks.onLocalNotificationClicked(clockId, trackingType, titleKey);
    }
}
