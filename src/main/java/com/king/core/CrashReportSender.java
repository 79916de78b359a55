/*
 * Reads one crash report file as UTF-8 text and hands it to CrashReportDispatcher, with a new
 * sender for that file as the callback. The file is deleted only when didCompleteTask receives
 * removeReport true.
 */
package com.king.core;

import androidx.annotation.Keep;

import com.king.logging.Logging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads one crash report file the engine wrote, and removes it once the upload is accepted.
 */
@Keep
public class CrashReportSender implements CrashReportDispatcher.TaskCallback {
    private static final String TAG = "CrashReportSender";

    private final File mReport;

    private CrashReportSender(File report) {
        mReport = report;
    }

    public static void send(String reportPath) {
        File report = new File(reportPath);
        try {
            String content = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            new CrashReportDispatcher(new CrashReportSender(report)).dispatchReport(content);
        } catch (Exception e) {
            // A missing or unreadable file is only logged; nothing is dispatched and the file
            // stays where it is.
            Logging.logError(TAG, "Cannot read crash report " + reportPath + " - " + e.getMessage());
        }
    }

    @Override
    public void didCompleteTask(boolean removeReport) {
        // A failed delete only logs a warning, and the file remains.
        if (removeReport && !mReport.delete()) {
            Logging.logWarning(TAG, "Cannot remove crash report " + mReport);
        }
    }
}
