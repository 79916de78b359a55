package com.king.usdk.notification;

import androidx.annotation.Keep;

/**
 * Keys of the notification fields, as intent extras and as push data keys.
 */
@Keep
public enum NotificationSchedulerKeys {
    KEY_ID("id"),
    KEY_MESSAGE("message"),
    KEY_TITLE("title"),
    KEY_ACTIVITY_CLASS_NAME("activity_class_name"),
    KEY_TRACKING_TYPE("tracking_type"),
    KEY_TITLE_KEY("title_key"),
    KEY_MESSAGE_ID2("message_id2"),
    KEY_MEDIA_PATH("media_path"),
    KEY_BACKGROUND_PATH("background_path"),
    KEY_TEXT_COLOR("text_color");

    private final String mKey;

    NotificationSchedulerKeys(String key) {
        mKey = key;
    }

    /**
     * Returns the raw key, which callers use as the intent extra name and push data key. Changing
     * it breaks data already stored under the old key.
     */
    @Override
    public String toString() {
        return mKey;
    }
}
