package com.king.usdk.localnotification.trackingcommand;

import androidx.annotation.Keep;

import com.king.usdk.localnotification.LocalNotificationNativeCodeCallbacks;

/**
 * Tracking command that represents a notification dismiss event.
 */
@Keep
public class Dismiss implements NotificationTrackingCommand {

    /**
     * The fields are final, so a command always reports the values it was built with.
     */
    private final String titleKey;
    private final String trackingType;

    /**
     * Creates an object to represent a dismiss event
     * @param titleKey notification titleKey
     * @param trackingType notification tracking type
     */
    public Dismiss(String titleKey, String trackingType) {
        this.titleKey = titleKey;
        this.trackingType = trackingType;
    }

    /**
     * Reports the dismissal (with metadata) to native code
     * @param clockId clock ID
     */
    @Override
    public void run(long clockId) {
        // The native callback takes trackingType before titleKey, the reverse of the constructor's
        // order. Swapping them would report each value under the other's name.
        LocalNotificationNativeCodeCallbacks.onLocalNotificationDiscarded(clockId, trackingType, titleKey);
    }
}
