// The app's start here: runs the app under Robolectric (the Android host) and plays the engine and
// the device, one command a line from standard input, printing what comes out (README: The start).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.braze.Braze;
import com.king.blossomblast.BlossomActivity;

import enginestub.EngineRecorder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** The device stand-in's clips: every readable file is one of this length and size. */
    static final int CLIP_MS = 5000;
    static final int CLIP_WIDTH = 640;
    static final int CLIP_HEIGHT = 360;
    static final int PREPARE_MS = 100;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println("error: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, Object> mKept = new HashMap<>();
    private final Set<Object> mShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private ActivityController<BlossomActivity> mController;
    private int mEngineSeen;
    private int mBrazeSeen;
    private int mToastsSeen;

    @Test
    public void session() throws Exception {
        installMediaInfo();
        installShareTarget();
        setForeground(true);
        mController = Robolectric.buildActivity(BlossomActivity.class).setup();
        mKept.put("activity", mController.get());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(Parser.tokens(line));
            } catch (Throwable t) {
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                settle();
                System.out.println("error: " + cause);
            }
            System.out.flush();
        }
    }

    private void run(List<Parser.Token> tokens) throws Exception {
        String name = null;
        if (tokens.size() > 2 && tokens.get(1).is("=")) {
            name = tokens.get(0).text;
            tokens = tokens.subList(2, tokens.size());
        }
        String command = tokens.get(0).text;
        List<Parser.Token> args = tokens.subList(1, tokens.size());
        Object result = null;
        boolean hasResult = false;
        switch (command) {
            case "new": {
                Class<?> type = loadClass(args.get(0).text);
                Constructor<?> constructor = (Constructor<?>) pick(List.of(type.getDeclaredConstructors()), null, args.size() - 1);
                result = constructor.newInstance(convert(constructor, args.subList(1, args.size())));
                break;
            }
            case "call": {
                Object target = args.get(0).text.startsWith("$") ? value(args.get(0), Object.class) : null;
                Class<?> type = target != null ? target.getClass() : loadClass(args.get(0).text);
                Method method = (Method) pick(methods(type), args.get(1).text, args.size() - 2);
                result = method.invoke(target, convert(method, args.subList(2, args.size())));
                hasResult = method.getReturnType() != void.class;
                break;
            }
            case "field": {
                Object target = args.get(0).text.startsWith("$") ? value(args.get(0), Object.class) : null;
                Class<?> type = target != null ? target.getClass() : loadClass(args.get(0).text);
                Field field = field(type, args.get(1).text);
                result = field.get(target);
                hasResult = true;
                break;
            }
            case "wait":
                pass(Long.parseLong(args.get(0).text));
                break;
            case "stall": {
                final long ms = Long.parseLong(args.get(0).text);
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                break;
            }
            case "push":
                push(args);
                break;
            case "broadcast": {
                Intent intent = new Intent(args.get(0).text);
                for (Parser.Token arg : args.subList(1, args.size())) {
                    String[] pair = arg.text.split("=", 2);
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                }
                application().sendBroadcast(intent);
                break;
            }
            case "tap":
                tap(args.get(0).text);
                break;
            case "key":
                key(args.get(0).text);
                break;
            case "notification":
                notification(args.get(0).text, Integer.parseInt(args.get(1).text));
                break;
            case "background":
                mController.pause().stop();
                setForeground(false);
                break;
            case "foreground":
                setForeground(true);
                mController.restart().resume();
                break;
            case "shot":
                shot(args.get(0).text);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
        if (name != null) mKept.put(name, result);
        settle();
        if (hasResult) System.out.println("= " + result);
    }

    // ---- the host: what is due on the main looper, services, alarms, and what came out ----

    /** Runs what is due on the main looper, starts the services asked for, and prints the output. */
    private void settle() throws Exception {
        // At most ten rounds of looper work, due alarms and one queued service start run per
        // settle. Unlike a device, which starts every requested service, a longer chain waits for
        // the next command.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            fireDueAlarms();
            Intent service = shadowOf(application()).getNextStartedService();
            if (service == null) break;
            startService(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void pass(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            long step = Math.min(20, end - System.currentTimeMillis());
            Thread.sleep(Math.max(step, 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(step, 0)));
            fireDueAlarms();
            report();
        }
    }

    /**
     * Alarms fire only when settle or pass calls this, not at their own time as on a device. A due
     * alarm is cancelled before it fires, so a repeating alarm fires once here, where AlarmManager
     * would schedule it again.
     */
    private void fireDueAlarms() throws Exception {
        AlarmManager manager = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            int type = ReflectionHelpers.getField(alarm, "type");
            long now = type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.operation != null && alarm.getTriggerAtMs() <= now) {
                manager.cancel(alarm.operation);
                if (shadowOf(alarm.operation).isService()) {
                    startService(shadowOf(alarm.operation).getSavedIntent());
                } else {
                    alarm.operation.send();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) loadClass(intent.getComponent().getClassName());
        // Each start builds a new service instance and runs onCreate again with start id 1, unlike
        // the system, which reuses a running service and gives each start a new id.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void push(List<Parser.Token> args) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application().getPackageName());
        for (Parser.Token arg : args) {
            String[] pair = arg.text.split("=", 2);
            intent.putExtra(pair[0], pair[1]);
        }
        List<ResolveInfo> services = application().getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) throw new IllegalStateException("no messaging service in the manifest");
        intent.setClassName(application(), services.get(0).serviceInfo.name);
        startService(intent);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = application().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) application().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private void report() {
        List<EngineRecorder.Call> calls = EngineRecorder.calls();
        for (; mEngineSeen < calls.size(); mEngineSeen++) System.out.println("engine: " + calls.get(mEngineSeen));
        List<String> braze = Braze.getInstance(application()).getEvents();
        for (; mBrazeSeen < braze.size(); mBrazeSeen++) System.out.println("braze: " + braze.get(mBrazeSeen));
        List<Toast> toasts = shadowOf(application()).getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToastsSeen)), "text"));
        }
        NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (mShown.add(notification)) {
                System.out.println("notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Intent started;
        while ((started = shadowOf(application()).getNextStartedActivity()) != null) {
            String action = started.getAction() == null && started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            System.out.println("activity: " + action + " " + started.getData() + " " + extras(started.getExtras()));
        }
    }

    private static String extras(Bundle extras) {
        if (extras == null) return "{}";
        StringBuilder text = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            if (text.length() > 1) text.append(", ");
            Object value = extras.get(key);
            text.append(key).append('=').append(value instanceof Intent ? ((Intent) value).getAction() + " " + extras(((Intent) value).getExtras()) : value);
        }
        return text.append('}').toString();
    }

    // ---- the device: screen, touches, keys, notifications, media ----

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        List<View> shown = new ArrayList<>();
        for (View view : views) if (view.isShown()) shown.add(view);
        return shown;
    }

    private void tap(String target) {
        List<View> windows = windows();
        Collections.reverse(windows);
        if (target.matches("\\d+,\\d+")) {
            String[] xy = target.split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            for (View window : windows) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                if (x >= at[0] && y >= at[1] && x < at[0] + window.getWidth() && y < at[1] + window.getHeight()) {
                    long now = SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
                    return;
                }
            }
            throw new IllegalArgumentException("no window at " + target);
        }
        for (View window : windows) {
            View view = find(window, target);
            if (view != null) {
                // A named target gets performClick, which calls the click listener without a
                // touch, so touch listeners and the pressed state see nothing, unlike a finger on
                // a device.
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no shown view " + target);
    }

    private static View find(View view, String target) {
        if (!view.isShown()) return null;
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equals(target)) return view;
            } catch (Exception ignored) {
                // an id with no resource name
            }
        }
        if (view instanceof TextView && target.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void key(String name) {
        if (!name.equals("back")) throw new IllegalArgumentException("unknown key " + name);
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user taps (or swipes away) a posted notification: the system fires its content (delete) intent. */
    private void notification(String action, int id) throws Exception {
        if (!action.equals("tap") && !action.equals("dismiss")) throw new IllegalArgumentException("unknown notification action " + action);
        NotificationManager manager = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null) throw new IllegalArgumentException("no notification " + id);
        boolean tap = action.equals("tap");
        if (!tap || (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(id);
        PendingIntent fired = tap ? notification.contentIntent : notification.deleteIntent;
        if (fired != null) fired.send();
    }

    private void shot(String file) throws Exception {
        View content = mController.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(content.getWidth(), 1), Math.max(content.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + screen.getWidth() + "x" + screen.getHeight());
    }

    /**
     * Every readable file (or descriptor) is a clip of CLIP_MS; a missing file has no media info,
     * and setting it as a source throws FileNotFoundException, as on a device.
     */
    private static void installMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (path != null && path.startsWith("file://")) path = path.substring("file://".length());
            // Only absolute paths are checked for readability; any other source gets media info
            // and never fails here.
            if (path != null && path.startsWith("/") && !new File(path).canRead()) {
                throw Launcher.<RuntimeException>sneaky(new java.io.FileNotFoundException(path));
            }
            // Every source reports the same 5000 ms length and 100 ms preparation whatever its
            // content, unlike a real MediaPlayer, which reads them from the media.
            return new ShadowMediaPlayer.MediaInfo(CLIP_MS, PREPARE_MS);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Every player reports 640x360 video, even for audio or before any source is set,
            // unlike a real MediaPlayer.
            ReflectionHelpers.setField(shadow, "videoWidth", CLIP_WIDTH);
            ReflectionHelpers.setField(shadow, "videoHeight", CLIP_HEIGHT);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /** The device has an app that takes shared plain text. */
    private static void installShareTarget() {
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new android.content.pm.ActivityInfo();
        share.activityInfo.packageName = "device.share";
        share.activityInfo.name = "device.share.ShareActivity";
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
    }

    // ---- the engine: reflection over the app's classes, as JNI reaches them ----

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Launcher.class.getClassLoader());
    }

    private static List<Method> methods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) Collections.addAll(methods, c.getDeclaredMethods());
        return methods;
    }

    private static Executable pick(List<? extends Executable> candidates, String name, int count) {
        for (Executable executable : candidates) {
            if ((name == null || executable.getName().equals(name)) && executable.getParameterCount() == count) {
                executable.setAccessible(true);
                return executable;
            }
        }
        throw new IllegalArgumentException("no " + (name == null ? "constructor" : name) + " with " + count + " arguments");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Object[] convert(Executable executable, List<Parser.Token> args) {
        Class<?>[] types = executable.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) values[i] = value(args.get(i), types[i]);
        return values;
    }

    private Object value(Parser.Token token, Class<?> type) {
        String text = token.text;
        if (!token.quoted) {
            if (text.equals("null")) return null;
            if (text.startsWith("$")) {
                if (!mKept.containsKey(text.substring(1))) throw new IllegalArgumentException("nothing kept as " + text);
                return mKept.get(text.substring(1));
            }
        }
        if (type == int.class || type == Integer.class) return (int) Long.decode(text).longValue();
        if (type == long.class || type == Long.class) return Long.decode(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == short.class) return Short.decode(text);
        if (type == String.class || type == CharSequence.class || token.quoted) return text;
        if (type == Context.class || type == Application.class) return application();
        if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), text);
        if (type.isArray() && type.getComponentType() == String.class) {
            String[] items = text.isEmpty() ? new String[0] : text.split(",", -1);
            for (int i = 0; i < items.length; i++) if (items[i].equals("null")) items[i] = null;
            return items;
        }
        return text;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
