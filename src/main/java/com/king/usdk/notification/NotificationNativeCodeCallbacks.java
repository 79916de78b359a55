/*
 * Native entry points for reporting notification events, each taking the native module handle as
 * its first argument.
 */
package com.king.usdk.notification;

import androidx.annotation.Keep;

/**
 * Notification events reported to the native notification module.
 */
@Keep
public class NotificationNativeCodeCallbacks {
    public static native void onPushNotificationReceived(long module, String titleKey, String trackingType, String payload, String title, String cfgType, String cfgData, String originalPayload);

    public static native void onPushNotificationClicked(long module, String titleKey, String trackingType, String payload, String title, String cfgType, String cfgData, String originalPayload);

    public static native void onPushNotificationDiscarded(long module, String titleKey, String trackingType, String payload, String title, String cfgType, String cfgData, String originalPayload);

    /**
     * The push methods take titleKey before trackingType, but these local methods take
     * trackingType first, so callers must pass the two in this order.
     */
    public static native void onLocalNotificationClicked(long module, String trackingType, String titleKey);

    public static native void onLocalNotificationDiscarded(long module, String trackingType, String titleKey);
}
