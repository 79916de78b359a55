/*
 * Builds and posts a notification from NotificationData: title and text, auto-cancel, an optional
 * large icon and an optional custom background layout. On Android 8.0 and later it uses a
 * default-importance channel. Tap and dismissal each fire a broadcast PendingIntent to
 * NotificationEventReceiver carrying the tap intent, which opens the named activity or the app's
 * launch activity with the id and tracking extras.
 */
package com.king.usdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.king.galrovik.R;

/**
 * Posts a notification under its id; its tap and dismissal are reported to the engine, and a tap opens
 * the named activity with the tracking extras.
 */
class Notifier {
    private static final String TAG = Notifier.class.getSimpleName();
    private static final String CHANNEL_ID = "notifications";

    private final Context mContext;

    Notifier(Context context) {
        mContext = context;
    }

    void showNotification(NotificationData data) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no second one, so running this
            // before each post keeps a single channel named after the app.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // Auto-cancel removes the notification on a tap; the content intent fires on a tap and the
        // delete intent when the user dismisses it.
        builder.setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setAutoCancel(true)
                .setContentIntent(createEventIntent(data, NotificationEventReceiver.ACTION_CLICK))
                .setDeleteIntent(createEventIntent(data, NotificationEventReceiver.ACTION_DISMISS));

        Bitmap media = decode(data.mediaPath);
        if (media != null) {
            builder.setLargeIcon(media);
        }
        Bitmap background = decode(data.backgroundPath);
        // With a background image, a custom layout replaces the standard content, so title and
        // text are set again inside it and drawn in textColor.
        if (background != null) {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_background);
            views.setImageViewBitmap(R.id.notification_background, background);
            views.setTextViewText(R.id.notification_title, data.title);
            views.setTextViewText(R.id.notification_text, data.text);
            views.setTextColor(R.id.notification_title, data.textColor);
            views.setTextColor(R.id.notification_text, data.textColor);
            builder.setContent(views);
        }
        AndroidLogger.i(TAG, "Showing notification " + data.id);
        manager.notify(data.id, builder.build());
    }

    /**
     * A tap or a dismissal reaches NotificationEventReceiver, which reports it and, on a tap, opens the tap intent.
     */
    private PendingIntent createEventIntent(NotificationData data, String action) {
        Intent intent = new Intent(action).setClass(mContext, NotificationEventReceiver.class)
                .putExtra(NotificationEventReceiver.EXTRA_LOCAL, data.local)
                .putExtra(NotificationEventReceiver.EXTRA_TAP, createTapIntent(data));
        // Click and dismiss share request code data.id but differ in action, so they are separate
        // PendingIntents. FLAG_UPDATE_CURRENT swaps in new extras when one with the same action
        // and id already exists, for example on a second post with id 7.
        return PendingIntent.getBroadcast(mContext, data.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent createTapIntent(NotificationData data) {
        Intent intent;
        if (data.activityClass != null) {
            intent = new Intent().setClassName(mContext, data.activityClass);
        } else {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        }
        // NEW_TASK is needed because the receiver starts the intent from a non-activity context;
        // SINGLE_TOP lets an instance already on top receive it instead of a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), data.id);
        intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString(), data.messageId);
        intent.putExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), data.trackingType);
        intent.putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), data.titleKey);
        return intent;
    }

    private static Bitmap decode(String path) {
        // decodeFile returns null for a missing or undecodable file, so the caller then just skips
        // that image.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
