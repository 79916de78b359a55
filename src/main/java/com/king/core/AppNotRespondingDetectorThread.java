/*
 * Watchdog thread that measures how long the UI thread and the GL game thread take to run a posted
 * probe, and reports long stalls to native code. Each pass posts a timing Task to each thread
 * through its TaskRunner, sleeps one second, and then takes the longest time seen across the
 * probes. A probe that is still queued keeps counting up. When that time exceeds the limit,
 * onStart fires once, onUpdate fires on each later pass, and onStop is posted to the game thread
 * once the time falls back under the limit. Each call passes the native handle. mKillSyncFlag
 * keeps kill from interrupting a scheduling or evaluation pass midway.
 */
package com.king.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class AppNotRespondingDetectorThread extends Thread {

    private static final String TAG = AppNotRespondingDetectorThread.class.getName();

    /**
     * Milliseconds, 10000 by default; atomic so a value set from another thread is seen by the
     * detector loop.
     */
    private static AtomicInteger mMaximumResponseLag = new AtomicInteger(10 * 1000);
    private static final int SleepTimeBetweenTests = 1000;

    /**
     * While true, lags over the limit are only logged when a debugger is attached, and no ANR
     * state changes.
     */
    private static final boolean IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED = true;

    private final long mNativeHandler;
    private GLSurfaceView mGameThread = null;
    private Activity mUiThread = null;
    private List<TaskRunner> mTaskRunners = new ArrayList<>();
    private Object mKillSyncFlag = new Object();

    /**
     * Touched only by the detector thread, inside the mKillSyncFlag blocks of run.
     */
    private boolean mOngoingANR = false;

    public static void setMaximumResponseLag(int maximumResponseLag) {
        mMaximumResponseLag.set(maximumResponseLag);
    }

    public AppNotRespondingDetectorThread(long nativeHandler, Activity uiThread, GLSurfaceView gameThread) {
        mNativeHandler = nativeHandler;
        mGameThread = gameThread;
        mUiThread = uiThread;
        setName("AppNotRespondingDetector");
        // A daemon thread does not keep the JVM alive on its own.
        setDaemon(true);
        // Order matters: on equal times the first runner, "ui", is picked as the most delayed.
        mTaskRunners.add(new TaskRunner("ui", new ActivityTaskRunner(uiThread)));
        mTaskRunners.add(new TaskRunner("game", new GLSurfaceViewTaskRunner(gameThread)));
    }

    public void kill() {
        synchronized (mKillSyncFlag) {
            // Holding the lock means the interrupt lands only between passes or during sleep;
            // during sleep it raises InterruptedException and ends the loop.
            interrupt();
        }
    }

    private void onANRReleased() {
        Log.w(TAG, "ANR Released, application is responsive again.");

        IRunner runner = new GLSurfaceViewTaskRunner(mGameThread);
        runner.run(new Runnable() {
            @Override
            public void run() {
                onStop(mNativeHandler);
            }
        });
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            synchronized (mKillSyncFlag) {
                for (TaskRunner runner : mTaskRunners) {
                    // A runner whose previous probe has not yet run is skipped, so each thread
                    // holds at most one pending probe.
                    runner.schedule();
                }
            }

            try {
                sleep(SleepTimeBetweenTests);
            } catch (InterruptedException e) {
                Log.w(TAG, "ANR Detected thread interrupted", e);
                // Catching InterruptedException clears the flag, so it is set again before
                // leaving.
                Thread.currentThread().interrupt();
                break;
            }

            synchronized (mKillSyncFlag) {
                // Rechecked because kill may have run between the end of sleep and taking the
                // lock.
                if (!isInterrupted() && !mTaskRunners.isEmpty()) {
                    long highestExecutionTime = 0;
                    TaskRunner mostDelayedRunner = null;

                    for (TaskRunner runner : mTaskRunners) {
                        // Strict comparison starting at 0: a runner is chosen only with a positive
                        // time, and on a tie the earlier one wins.
                        if (runner.getExecutionTime() > highestExecutionTime) {
                            highestExecutionTime = runner.getExecutionTime();
                            mostDelayedRunner = runner;
                        }
                    }

                    // Happens when every probe finished in 0 ms; there is nothing to report, unless
                    // an ongoing ANR is to be released below.
                    if (mostDelayedRunner == null && !mOngoingANR) {
                        continue; // To avoid NullPointer in following scope.
                    }

                    // Example with the 10000 ms limit: a UI probe still pending at 12000 ms calls
                    // onStart(handle, 12000, UI thread name); 13000 ms on the next pass calls
                    // onUpdate; a pass where the maximum is at most 10000 releases the ANR.
                    if (highestExecutionTime > mMaximumResponseLag.get()) {
                        if (IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED && Debug.isDebuggerConnected()) {
                            Log.w(TAG, "ANR Detected, but debugger is plugged. Ignoring.");
                        }
                        else {
                            if (!mOngoingANR) {
                                onStart(mNativeHandler, highestExecutionTime, mostDelayedRunner.getThreadName());
                                mOngoingANR = true;
                            } else {
                                onUpdate(mNativeHandler, highestExecutionTime);
                            }
                        }
                    } else if (mOngoingANR) {
                        onANRReleased();
                        mOngoingANR = false;
                    }
                }
            }
        }
    }

    /**
     * Implemented natively; ms is the longest probe time of the pass and threadName comes from the
     * chosen runner.
     */
    public native void onStart(long nativeHandler, long ms, String threadName);

    public native void onUpdate(long nativeHandler, long ms);

    public native void onStop(long nativeHandler);

    /**
     * Abstracts how a task is posted to the thread being watched.
     */
    private interface IRunner {
        void run(Runnable task);
    }

    /**
     * Binds a probe Task to one target thread and remembers that thread's real name for reporting.
     */
    @Keep
    private class TaskRunner {

        private final IRunner mRunner;
        private final Task mTask;
        private final String mName;
        private String mThreadName;

        TaskRunner(String name, IRunner runner) {
            mRunner = runner;
            mName = name;
            mTask = new Task();
            mThreadName = name;

            // Posted once to learn the target thread's name; until it runs, mThreadName holds the
            // label, "ui" or "game".
            run(new Runnable() {
                @Override
                public void run() {
                  mThreadName = Thread.currentThread().getName();
                }
            });
        }

        public void schedule() {
            // Only a finished probe is reset and posted again; a pending one keeps its start time,
            // so its lag keeps growing.
            if (!mTask.isRunning()) {
                mTask.reset();
                run(mTask);
            }
        }

        private void run(Runnable task) {
            mRunner.run(task);
        }

        public long getExecutionTime() {
            return mTask.getExecutionTime();
        }

        public String getName() {
            return mName;
        }

        public String getThreadName() {
            return mThreadName;
        }
    }

    @Keep
    private class GLSurfaceViewTaskRunner implements IRunner {

        private final GLSurfaceView mGlSurfaceView;

        GLSurfaceViewTaskRunner(GLSurfaceView view) {
            mGlSurfaceView = view;
        }

        @Override
        public void run(Runnable task) {
            // queueEvent runs the task on the GL render thread.
            mGlSurfaceView.queueEvent(task);
        }

    }

    @Keep
    private class ActivityTaskRunner implements IRunner {

        private final Activity mActivity;

        ActivityTaskRunner(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run(Runnable task) {
            // Called from the detector thread, so runOnUiThread always posts the task to the UI
            // thread's queue.
            mActivity.runOnUiThread(task);
        }

    }

    /**
     * Measures the delay from reset on the detector thread to run on the probed thread.
     */
    @Keep
    private class Task implements Runnable {

        // Written on the probed thread, read by the detector thread.
        private volatile long mStartTimestamp;
        private volatile long mExecutionDuration;
        private volatile boolean mIsRunning;

        public void reset() {
            // Must happen before the task is posted, as schedule does, or the measured time would
            // not include the queue wait.
            mStartTimestamp = System.currentTimeMillis();
            mExecutionDuration = -1;
            mIsRunning = true;
        }

        @Override
        public void run() {
            mExecutionDuration = System.currentTimeMillis() - mStartTimestamp;
            mIsRunning = false;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        public long getExecutionTime() {
            // Example: reset at t=0 and still pending at t=1000 gives 1000; if it ran at t=300, it
            // gives a fixed 300 until the next reset.
            return isRunning() ? System.currentTimeMillis() - mStartTimestamp : mExecutionDuration;
        }
    }
}
