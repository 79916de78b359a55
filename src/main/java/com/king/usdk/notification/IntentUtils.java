/*
 * Tells whether the app's main process is in the foreground by scanning the running processes.
 */
package com.king.usdk.notification;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

class IntentUtils {
    /**
     * Whether this app's process counts as foreground now.
     */
    static boolean applicationInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                // Only a process named exactly like the package matches, and only
                // IMPORTANCE_FOREGROUND counts, so a visible or foreground-service importance
                // yields false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
