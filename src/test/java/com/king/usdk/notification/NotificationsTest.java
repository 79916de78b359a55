/*
 * Drives local notifications scheduled as alarms, pushes arriving through the messaging service,
 * and the static queue that carries notification events to the engine. Alarms are popped from
 * Robolectric's AlarmManager shadow and their saved intents are started by hand in AlarmService,
 * so each test decides when a notification is built. Posted notifications and started activities
 * and services are read back from shadows, and engine(...) and calls(...) list the recorded native
 * callbacks. setUp puts the process in the background before each test. NotificationCache.update()
 * delivers nothing while the module pointer is 0 and keeps the events queued; with 9, 42 or 7 it
 * delivers them in order, so each test sets the pointer itself.
 */
package com.king.usdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.braze.Braze;
import com.king.blossomblast.AppTest;
import com.king.blossomblast.BlossomActivity;
import com.king.usdk.localnotification.trackingcommand.Click;
import com.king.usdk.localnotification.trackingcommand.Debug;
import com.king.usdk.localnotification.trackingcommand.Dismiss;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Local notifications, push messages, events to the engine, tracking commands. */
public class NotificationsTest extends AppTest {
    private AlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mAlarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mNotifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app starts each test in the background: in the foreground a notification is not
        // shown, as the test where nothing is shown checks.
        setForeground(false);
    }

    private void setForeground(boolean foreground) {
        // A single process entry for this package replaces the whole list, so any importance check
        // on the running processes sees exactly this state.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private static void start(Class<? extends Service> service, Intent intent) {
        // Builds a new service instance and runs onCreate, then onStartCommand with flags 0 and
        // start id 1, all synchronously, so the notification is already posted when start returns.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static LocalNotification notification(String text) {
        // The picture paths are null, so there is no large icon or custom view; the tracking type
        // is "daily" and the title key is "title.key".
        return new LocalNotification(text, "Title", "daily", "title.key", null, null, Color.YELLOW);
    }

    @Test
    public void scheduledAlarmFiresAndShowsTheNotification() {
        long before = System.currentTimeMillis();
        AlarmScheduler scheduler = new AlarmScheduler(activity, 4);
        // Scheduling the same id twice keeps a single alarm: only one is pending afterwards, and
        // it shows the second text.
        scheduler.scheduleLocalNotification(3, 60000, notification("Old text"));
        scheduler.scheduleLocalNotification(3, 60000, notification("Come back"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        // The trigger is wall-clock now plus the 60000 ms delay, so it must lie between the time
        // taken before scheduling plus 60000 and the time after plus 60000.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        // getNextScheduledAlarm removes the alarm it returns, so a second call finds none.
        assertNull(shadowOf(mAlarms).getNextScheduledAlarm());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The fired intent names the activity class that the notification opens.
        assertEquals(BlossomActivity.class.getName(), fired.getStringExtra("activity_class_name"));
        start(AlarmService.class, fired);

        Notification shown = shadowOf(mNotifications).getNotification(3);
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tapsAndDismissalsReachTheEngineInOrderAndATapOpensTheActivity() throws Exception {
        // Pointer 9 drains whatever earlier tests left in the static queue; pointer 0 then holds
        // the new events back until the pointer is set to 9 again.
        NotificationCache.setNotificationModulePointer(9);
        NotificationCache.update();
        NotificationCache.setNotificationModulePointer(0);
        AlarmScheduler scheduler = new AlarmScheduler(activity, 4);
        // Delay 0 makes each alarm due at once.
        scheduler.scheduleLocalNotification(5, 0, new LocalNotification("Your lives are full", "Lives", "lives", "lives.title", null, null, Color.WHITE));
        scheduler.scheduleLocalNotification(6, 0, new LocalNotification("Daily bonus waiting", "Bonus", "daily", "bonus.title", null, null, Color.WHITE));
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());
        // A push notification built directly, bypassing the messaging service, with id 7, message
        // id "m7", tracking type "promo" and title key "news.key".
        new Notifier(activity).showNotification(new NotificationData(7, null, "News", "x", "m7", "promo", "news.key", false, null, null, Color.WHITE));

        // Fires the tap intent of notification 5 and the dismiss intent of notification 6.
        shadowOf(mNotifications).getNotification(5).contentIntent.send();
        shadowOf(mNotifications).getNotification(6).deleteIntent.send();
        idle();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BlossomActivity.class.getName(), opened.getComponent().getClassName());
        // The tap opens the activity with the tracking type, title key and id of the notification
        // that was tapped.
        assertEquals("lives", opened.getStringExtra("tracking_type"));
        assertEquals("lives.title", opened.getStringExtra("title_key"));
        assertEquals(5, opened.getIntExtra("id", -1));
        // The dismissal opened nothing.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        shadowOf(mNotifications).getNotification(7).contentIntent.send();
        idle();
        // Tapping a push also opens the activity, with the push id 7.
        assertEquals(7, shadowOf(activity.getApplication()).getNextStartedActivity().getIntExtra("id", -1));

        // With pointer 0, update() delivers nothing and the three events stay queued.
        int before = engine().size();
        NotificationCache.update();
        assertEquals(before, engine().size());
        NotificationCache.setNotificationModulePointer(9);
        NotificationCache.update();
        // The events arrive in the order they happened. Local events pass the type before the
        // title key, so the dismissed bonus reports daily and then bonus.title.
        assertEquals(List.of("NotificationNativeCodeCallbacks.onLocalNotificationClicked(9, lives, lives.title)",
                "NotificationNativeCodeCallbacks.onLocalNotificationDiscarded(9, daily, bonus.title)",
                "NotificationNativeCodeCallbacks.onPushNotificationClicked(9, news.key, promo, m7, news.key, , {}, {})"),
                engine().subList(before, engine().size()));
    }

    @Test
    public void nothingIsShownWithoutTextInTheForegroundOrWithoutAnIntent() {
        AlarmScheduler scheduler = new AlarmScheduler(activity, 4);
        // Three ways to show nothing: id 1 has null text, id 2 fires while the app is in the
        // foreground, and an AlarmService start gets a null intent.
        scheduler.scheduleLocalNotification(1, 0, notification(null));
        scheduler.scheduleLocalNotification(2, 0, notification("text"));
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());
        setForeground(true);
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());
        // Called directly to pass a null intent, which start() cannot do.
        Robolectric.buildService(AlarmService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void mediaAndBackgroundPicturesShowWhenTheirFilesDecode() throws Exception {
        File picture = new File(activity.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 8x8 PNG, so decoding the file succeeds.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AlarmScheduler scheduler = new AlarmScheduler(activity, 4);
        // Id 1 has both picture paths on the PNG; id 2 has both on a missing file.
        scheduler.scheduleLocalNotification(1, 0, new LocalNotification("pictures", "T", "t", "k", picture.getPath(), picture.getPath(), Color.RED));
        scheduler.scheduleLocalNotification(2, 0, new LocalNotification("missing", "T", "t", "k", "/no/such.png", "/no/such.png", Color.RED));
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());
        start(AlarmService.class, shadowOf(shadowOf(mAlarms).getNextScheduledAlarm().operation).getSavedIntent());

        Notification pictures = shadowOf(mNotifications).getNotification(1);
        assertNotNull(pictures.getLargeIcon());
        assertNotNull(pictures.contentView);
        Notification missing = shadowOf(mNotifications).getNotification(2);
        // An unreadable picture drops only the pictures: notification 2 is still posted, with no
        // large icon and no custom content view.
        assertNull(missing.getLargeIcon());
        assertNull(missing.contentView);
    }

    @Test
    public void cancelAllCancelsIdsUpToMaxAndLogsTheMissingOnes() {
        AlarmScheduler scheduler = new AlarmScheduler(activity, 4);
        scheduler.scheduleLocalNotification(1, 60000, notification("a"));
        // Cancels every id from 0 through 2. Id 1 has an alarm and is cancelled with a debug log;
        // ids 0 and 2 have none and each log a warning, which gives the two warnings.
        scheduler.cancelAllNotifications(2);
        assertEquals(0, shadowOf(mAlarms).getScheduledAlarms().size());
        List<String> logs = engine("Logger.logw");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).endsWith("AlarmScheduler.cancelNotification, Could not find alarm ID 0)"));
        assertTrue(logs.get(1).endsWith("Could not find alarm ID 2)"));
        // The cancel message is the second debug line recorded.
        assertTrue(engine("Logger.logd").get(1).endsWith("AlarmScheduler.cancelNotification, Cancelling alarm ID 1)"));
    }

    @Test
    public void pushIsQueuedForTheEngineAndShownWithAFreshId() throws Exception {
        NotificationCache.setNotificationModulePointer(0);
        // The push carries its own id "99", which the shown notification does not use, because ids
        // are handed out afresh.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", "Hello").putExtra("title", "News").putExtra("title_key", "news.key")
                .putExtra("tracking_type", "promo").putExtra("id", "99");
        // The same push is sent twice. Each one queues one AlarmService intent to show it and one
        // received event for the engine.
        start(com.king.blossomblast.CustomBrazeFcmListenerService.class, push);
        start(com.king.blossomblast.CustomBrazeFcmListenerService.class, push);
        Intent show = shadowOf(activity.getApplication()).getNextStartedService();
        start(AlarmService.class, show);
        start(AlarmService.class, shadowOf(activity.getApplication()).getNextStartedService());

        assertEquals(2, shadowOf(mNotifications).size());
        int first = show.getIntExtra("id", -1);
        assertEquals("News", shadowOf(mNotifications).getNotification(first).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The second push got the next id, first + 1.
        assertNotNull(shadowOf(mNotifications).getNotification(first + 1));

        NotificationCache.update();
        assertEquals(List.of(), engine("NotificationNativeCodeCallbacks.onPushNotificationReceived"));
        NotificationCache.setNotificationModulePointer(42);
        NotificationCache.update();
        // Pointer 42 delivers both queued receipts; the engine gets the pointer as a long, then
        // the title key, the tracking type and the JSON payload.
        List<enginestub.EngineRecorder.Call> received = calls("NotificationNativeCodeCallbacks.onPushNotificationReceived");
        assertEquals(2, received.size());
        assertEquals(42L, received.get(0).args[0]);
        assertEquals("news.key", received.get(0).args[1]);
        assertEquals("promo", received.get(0).args[2]);
        org.json.JSONObject payload = new org.json.JSONObject((String) received.get(0).args[3]);
        assertEquals("Hello", payload.getString("message"));
        // The payload's id is the fresh notification id, not the 99 that was sent.
        assertEquals(String.valueOf(first), payload.getString("id"));
    }

    @Test
    public void brazePushesAndTokensGoToBraze() {
        int before = Braze.getInstance(activity).getEvents().size();
        // An intent with "_ab" set is handed to Braze as a push instead of being shown, and a new
        // token goes to Braze as well.
        start(com.king.blossomblast.CustomBrazeFcmListenerService.class, new Intent().putExtra("_ab", "true").putExtra("message", "b"));
        Robolectric.buildService(com.king.blossomblast.CustomBrazeFcmListenerService.class).create().get().onNewToken("token-1");
        assertEquals(List.of("push {_ab=true, message=b}", "token token-1"), Braze.getInstance(activity).getEvents().subList(before, before + 2));
        // No show request was queued for the Braze push.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void cachedEventsDrainInOrderAndSurviveARestart() {
        NotificationCache.setNotificationModulePointer(0);
        // Pointer 0, so the two events added next stay queued.
        NotificationCache.update();
        NotificationCache.add(new NotificationCache.OnNotificationRunnable("k1", "t1", "{}", NotificationCache.NotificationType.CLICK));
        NotificationCache.add(new NotificationCache.OnNotificationRunnable("k2", "t2", "{}", NotificationCache.NotificationType.LOCAL_DISCARDED));
        // After serialising, update() has nothing to deliver: pointer 7 produces no click.
        NotificationCache.serializeQueue(activity);
        NotificationCache.setNotificationModulePointer(7);
        NotificationCache.update();
        assertEquals(List.of(), engine("NotificationNativeCodeCallbacks.onPushNotificationClicked"));

        // Deserialising brings both events back, and update() delivers them in the order they were
        // added. CLICK becomes onPushNotificationClicked with the key at both ends, while
        // LOCAL_DISCARDED reports the type before the key.
        NotificationCache.deserializeQueue(activity);
        NotificationCache.update();
        assertEquals(List.of("NotificationNativeCodeCallbacks.onPushNotificationClicked(7, k1, t1, {}, k1, , {}, {})",
                "NotificationNativeCodeCallbacks.onLocalNotificationDiscarded(7, t2, k2)"), engine().subList(2, 4));
    }

    @Test
    public void trackingCommandsReportToTheEngine() {
        // Each command reports straight to the engine with the pointer it is run with; Click and
        // Dismiss are built as key, type but report type, key.
        new Click("key", "type").run(11);
        new Dismiss("key", "type").run(12);
        new Debug(404, "here", "details").run(13);
        assertEquals(List.of("LocalNotificationNativeCodeCallbacks.onLocalNotificationClicked(11, type, key)",
                "LocalNotificationNativeCodeCallbacks.onLocalNotificationDiscarded(12, type, key)",
                "LocalNotificationNativeCodeCallbacks.onPromotionDebugLog(13, 404, here, details)"), engine().subList(2, 5));
    }
}
