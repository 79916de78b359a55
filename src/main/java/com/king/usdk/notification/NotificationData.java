/*
 * An immutable holder read by Notifier, with each field set once by the constructor. Of these
 * fields, activityClass, mediaPath and backgroundPath may be null, and Notifier checks each one
 * for null.
 */
package com.king.usdk.notification;

/**
 * What Notifier shows: the notification's text and the tracking values its tap carries.
 */
class NotificationData {
    /**
     * Used both as the notification id and as the PendingIntent request code, so posting again
     * with the same id replaces the notification already shown.
     */
    final int id;
    final String activityClass;
    final String title;
    final String text;
    final String messageId;
    final String trackingType;
    final String titleKey;
    final boolean local;
    final String mediaPath;
    final String backgroundPath;
    final int textColor;

    NotificationData(int id, String activityClass, String title, String text, String messageId, String trackingType, String titleKey, boolean local, String mediaPath, String backgroundPath, int textColor) {
        this.id = id;
        this.activityClass = activityClass;
        this.title = title;
        this.text = text;
        this.messageId = messageId;
        this.trackingType = trackingType;
        this.titleKey = titleKey;
        this.local = local;
        this.mediaPath = mediaPath;
        this.backgroundPath = backgroundPath;
        this.textColor = textColor;
    }
}
