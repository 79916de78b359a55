/*
 * Holds push and local notification events in a static FIFO queue until the native notification
 * module's pointer is known, then runs them in arrival order. Events are queued with add, and
 * update replays them once setNotificationModulePointer has set a non-zero pointer. serializeQueue
 * and deserializeQueue move pending events to and from a private file so they can outlive the
 * process. Each queued runnable calls the native callback that matches its NotificationType.
 */
package com.king.usdk.notification;

import android.content.Context;

import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * NotificationCache contains runnables of notification events that arrive before the notification module is set on native layer
 * It keeps them in a queue and drains them in order once the notification module pointer is set
 */
@Keep
public class NotificationCache {

    private static final String TAG = NotificationCache.class.getSimpleName();

    private static final String QUEUE_FILE = "notifications_queue";

    /**
     * Static, so one queue is shared by every caller in the process; LinkedBlockingQueue lets add
     * and drainTo run on different threads.
     */
    private static BlockingQueue<OnNotificationRunnable> mMainThreadCallbacks = new LinkedBlockingQueue<>();
    /**
     * Reused scratch list for update, cleared on each call so that each callback runs only once.
     */
    private static Collection<OnNotificationRunnable> mTempCallbacks = new ArrayList<>();

    static class OnNotificationRunnable implements Runnable, Serializable {

        /**
         * Static, so it is not written when runnables are serialized; restored events use whatever
         * pointer is set at the time they run.
         */
        public static long notificationModulePointer = 0;
        private final String titleKey;
        private final String trackingType;
        private final String payload;
        private final NotificationType type;
        private final String cfgType;
        private final String cfgData;
        private final String originalPayload;

        public OnNotificationRunnable(String notificationTitleKey, String notificationTrackingType, String notificationPayload, NotificationType type) {
            // Defaults for events with no config or original payload: an empty cfgType, and empty
            // JSON objects for cfgData and originalPayload.
            this(notificationTitleKey, notificationTrackingType, notificationPayload, type, "", "{}", "{}");
        }

        public OnNotificationRunnable(String titleKey, String trackingType, String payload, NotificationType type, String cfgType, String cfgData, String payloadData) {
            this.titleKey = titleKey;
            this.trackingType = trackingType;
            this.payload = payload;
            this.type = type;
            this.cfgType = cfgType;
            this.cfgData = cfgData;
            this.originalPayload = payloadData;
        }

        @Override
        public void run() {
            // Push types pass the full field set, with titleKey in two positions; local types pass
            // only trackingType and titleKey.
            switch (type) {
                case PROCESS:
                    NotificationNativeCodeCallbacks.onPushNotificationReceived(notificationModulePointer, titleKey, trackingType, payload, titleKey, cfgType, cfgData, originalPayload);
                    break;
                case CLICK:
                    NotificationNativeCodeCallbacks.onPushNotificationClicked(notificationModulePointer, titleKey, trackingType, payload, titleKey, cfgType, cfgData, originalPayload);
                    break;
                case DISCARDED:
                    NotificationNativeCodeCallbacks.onPushNotificationDiscarded(notificationModulePointer, titleKey, trackingType, payload, titleKey, cfgType, cfgData, originalPayload);
                    break;
                case LOCAL_CLICK:
                    NotificationNativeCodeCallbacks.onLocalNotificationClicked(notificationModulePointer, trackingType, titleKey);
                    break;
                case LOCAL_DISCARDED:
                    NotificationNativeCodeCallbacks.onLocalNotificationDiscarded(notificationModulePointer, trackingType, titleKey);
                    break;
            }
        }
    }

    enum NotificationType {
        PROCESS, CLICK, DISCARDED, LOCAL_CLICK, LOCAL_DISCARDED
    }

    public static void setNotificationModulePointer(long pointer) {
        OnNotificationRunnable.notificationModulePointer = pointer;
    }

    static void add(OnNotificationRunnable runnable) {
        mMainThreadCallbacks.add(runnable);
    }

    /**
     * Drains the queue executing all callbacks
     */
    public static void update() {

        // With no pointer yet, events stay queued for a later call instead of reaching native code
        // with a zero pointer.
        if (OnNotificationRunnable.notificationModulePointer == 0) {
            return;
        }

        mTempCallbacks.clear();
        // Draining first means events added while the callbacks run wait for the next update
        // instead of joining this loop.
        mMainThreadCallbacks.drainTo(mTempCallbacks);
        for (Runnable callback : mTempCallbacks) {
            callback.run();
        }
    }

    static void serializeQueue(Context context) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            // MODE_PRIVATE overwrites any earlier file, so only the latest snapshot is kept.
            fos = context.openFileOutput(QUEUE_FILE, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            ConcurrentLinkedQueue<OnNotificationRunnable> clone = new ConcurrentLinkedQueue<>();
            // The drain empties the in-memory queue, so the saved events exist only in the file
            // until deserializeQueue reads them back.
            mMainThreadCallbacks.drainTo(clone);
            os.writeObject(clone);
        } catch (Exception e) {
            AndroidLogger.e(TAG, "Error serializing queue: " + e);
        } finally {
            closeQuietly(os);
            closeQuietly(fos);
        }
    }

    static void deserializeQueue(Context context) {
        // Without a saved file there is nothing to restore, and the in-memory queue is left as it
        // is.
        if (new File(context.getFilesDir() + File.separator + QUEUE_FILE).exists()) {
            FileInputStream fis = null;
            ObjectInputStream is = null;
            try {
                fis = context.openFileInput(QUEUE_FILE);
                is = new ObjectInputStream(fis);
                // On a read or cast failure the exception is logged and the file is kept, because
                // deletion happens only after a successful read.
                ConcurrentLinkedQueue<OnNotificationRunnable> clone = (ConcurrentLinkedQueue<OnNotificationRunnable>) is.readObject();
                if (clone != null) {
                    // Appends to the queue, so events already in memory keep their place ahead of
                    // the restored ones. The file is deleted, so they are not restored twice.
                    mMainThreadCallbacks.addAll(clone);
                    context.deleteFile(QUEUE_FILE);
                }
            } catch (Exception e) {
                AndroidLogger.e(TAG, "Error deserializing queue: " + e);
            } finally {
                closeQuietly(is);
                closeQuietly(fis);
            }
        }
    }

    /**
     * Close errors are logged instead of thrown, so closing the second stream is still attempted
     * after the first one fails.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            AndroidLogger.ex(TAG, "Closing quietly", e);
        }
    }
}
