/*
 * Static helpers over android.util.Log at debug, info and error level; ex also hands the throwable
 * to Log.e so its stack trace is logged.
 */
package com.king.usdk.notification;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class AndroidLogger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void ex(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
