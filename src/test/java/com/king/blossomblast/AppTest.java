package com.king.blossomblast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import enginestub.EngineRecorder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as the start does: BlossomActivity launched, then the test calls as the engine would
 * and reads what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<BlossomActivity> controller;
    protected BlossomActivity activity;

    @Before
    public void launch() {
        // The recorder is static, so clearing it first makes this launch's own calls the first
        // entries every test reads.
        EngineRecorder.clear();
        // setup() takes the activity through create, start and resume, so each test begins with it
        // resumed and visible.
        controller = Robolectric.buildActivity(BlossomActivity.class).setup();
        activity = controller.get();
    }

    /** A readable media file, which the device plays as a 5-second 640x360 clip. */
    protected File clip() throws IOException {
        File clip = new File(activity.getFilesDir(), "clip.mp4");
        // An empty file is enough, because the playback data comes from the media info registered
        // below for this path: 5000 ms long, ready after 10 ms.
        new FileOutputStream(clip).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 10));
        // This applies to every MediaPlayer created later in the test, not only to those playing
        // this clip.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        return clip;
    }

    /**
     * This runs only the main-looper tasks that are already due; it does not move looper time
     * forward.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls so far, as "Class.method(args)". */
    protected static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (EngineRecorder.Call call : EngineRecorder.calls()) calls.add(call.toString());
        return calls;
    }

    /** The engine calls named so far. */
    protected static List<EngineRecorder.Call> calls(String name) {
        List<EngineRecorder.Call> calls = new ArrayList<>();
        for (EngineRecorder.Call call : EngineRecorder.calls()) if (call.name.equals(name)) calls.add(call);
        return calls;
    }

    /** The engine calls named so far, as "Class.method(args)". */
    protected static List<String> engine(String name) {
        List<String> texts = new ArrayList<>();
        for (EngineRecorder.Call call : calls(name)) texts.add(call.toString());
        return texts;
    }

    /** Runs the main looper, with real and looper time passing, until the engine has received the call named. */
    protected static EngineRecorder.Call await(String name) throws InterruptedException {
        // The wait is bounded by ten seconds of real time, because the call may come from a
        // background thread that the looper cannot drive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each turn moves looper time forward 10 ms so delayed main-thread posts fire, and the
            // sleep gives other threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // This returns the first matching call, including one recorded before the wait began.
            for (EngineRecorder.Call call : EngineRecorder.calls()) if (call.name.equals(name)) return call;
            Thread.sleep(10);
        }
        fail("the engine never received " + name + "; it had " + engine());
        // fail() throws, so this return is never reached.
        return null;
    }
}
