package com.king.usdk.localnotification;

import androidx.annotation.Keep;

/**
 * Local notification tracking events reported to native code, tagged with the clock id.
 */
@Keep
public class LocalNotificationNativeCodeCallbacks {
    /**
     * Implemented in the native library. A call before the library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onLocalNotificationClicked(long clockId, String trackingType, String titleKey);

    public static native void onLocalNotificationDiscarded(long clockId, String trackingType, String titleKey);

    public static native void onPromotionDebugLog(long clockId, long errorCode, String codeLocation, String debugInfo);
}
