/*
 * Forwards log messages to native logging functions, tagging each message with the calling class,
 * method and line taken from the current thread's stack trace. The native handle is passed through
 * unchanged.
 */
package com.king.usdk.notification;

import androidx.annotation.Keep;

@Keep
public class Logger {

    /**
     * Index 3 is a fixed stack depth, valid only while line() and className() are called directly
     * from the one-line wrappers below; an extra call layer would report the wrong frame.
     */
    private static int line() {
        return Thread.currentThread().getStackTrace()[3]
                .getLineNumber();
    }

    private static String className() {
        String className = Thread.currentThread().getStackTrace()[3]
                .getClassName();
        // Strips the package, turning a.b.Foo into Foo; a name without a dot is kept whole because
        // lastIndexOf returns -1.
        className = className.substring(className.lastIndexOf(".") + 1);
        return className + "."
                + Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    public static void i(long loggerInstance, String msg) {
        logi(loggerInstance, line(), className(), msg);
    }

    public static void d(long loggerInstance, String msg) {
        logd(loggerInstance, line(), className(), msg);
    }

    public static void w(long loggerInstance, String msg) {
        logw(loggerInstance, line(), className(), msg);
    }

    public static void e(long loggerInstance, String msg) {
        loge(loggerInstance, line(), className(), msg);
    }

    public static native void logd(long logger, long line, String className, String msg);

    public static native void logw(long logger, long line, String className, String msg);

    public static native void loge(long logger, long line, String className, String msg);

    public static native void logi(long logger, long line, String className, String msg);
}
