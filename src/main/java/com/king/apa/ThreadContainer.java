/*
 * Runs native work, named by id, on the Android main thread after a delay in milliseconds, unless
 * resetContainer has cleared the native address first.
 */
package com.king.apa;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class ThreadContainer {

    private long mContainerAddr;

    public ThreadContainer(long containerAddr) {
        super();

        synchronized (this) {
            this.mContainerAddr = containerAddr;
        }
    }
    public void resetContainer() {
        synchronized (this) {
            this.mContainerAddr = 0;
        }
    }

    public void invokeOnMainThread(long delay, final String id) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Holding the lock through the call makes resetContainer wait until a running
                // execute returns.
                synchronized (ThreadContainer.this) {
                    if (mContainerAddr != 0) ThreadContainer.execute(mContainerAddr, id);
                }
            }
        }, delay);
    }

    public static native void execute(long instance, String id);
}
