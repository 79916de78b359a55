/*
 * An immutable value the engine passes when it schedules a local notification: text, title,
 * tracking values, optional image paths and a text color. Every field is public and final and is
 * set once by the constructor.
 */
package com.king.usdk.notification;

import androidx.annotation.Keep;

/**
 * One local notification as the engine schedules it.
 */
@Keep
public class LocalNotification {
    public final String text;
    public final String title;
    public final String trackingType;
    public final String titleKey;
    public final String mediaPath;
    public final String backgroundPath;
    public final int textColor;

    public LocalNotification(String text, String title, String trackingType, String titleKey, String mediaPath, String backgroundPath, int textColor) {
        this.text = text;
        this.title = title;
        this.trackingType = trackingType;
        this.titleKey = titleKey;
        this.mediaPath = mediaPath;
        this.backgroundPath = backgroundPath;
        this.textColor = textColor;
    }
}
