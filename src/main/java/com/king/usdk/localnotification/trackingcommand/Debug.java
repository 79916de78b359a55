package com.king.usdk.localnotification.trackingcommand;

import androidx.annotation.Keep;

import com.king.usdk.localnotification.LocalNotificationNativeCodeCallbacks;

/**
 * Tracking command that represents debug info.
 */
@Keep
public class Debug implements NotificationTrackingCommand {

    private final long errorCode;
    private final String codeLocation;
    private final String debugInfo;

    /**
     * Creates an object to represent debug info
     * @param errorCode error code
     * @param codeLocation location in code the info refers to
     * @param debugInfo debug details
     */
    public Debug(long errorCode, String codeLocation, String debugInfo) {
        this.codeLocation = codeLocation;
        this.debugInfo = debugInfo;
        this.errorCode = errorCode;
    }

    /**
     * Only the clock ID arrives at run time. The error code, code location and details are fixed
     * when the command is built, so one command reports the same entry each run.
     */
    @Override
    public void run(long clockId) {
        // Arguments follow the callback's order (error code, location, details), not the
        // constructor's assignment order.
        LocalNotificationNativeCodeCallbacks.onPromotionDebugLog(clockId, errorCode, codeLocation, debugInfo);
    }
}
