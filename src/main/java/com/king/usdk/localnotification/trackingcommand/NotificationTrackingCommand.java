package com.king.usdk.localnotification.trackingcommand;

import androidx.annotation.Keep;

/**
 * Interface for a tracked notification action (such as click or dismiss).
 */
@Keep
public interface NotificationTrackingCommand {

    /**
     * Reports the action (with metadata)
     * @param clockId clock ID
     */
    void run(long clockId);
}
