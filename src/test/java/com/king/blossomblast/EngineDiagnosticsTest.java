/*
 * Exercises three diagnostics paths. Logger calls reach the engine tagged with the caller's class,
 * method and line. AppNotRespondingDetectorThread reports a stalled main looper with onStart,
 * onUpdate and onStop. CrashReportSender uploads a report file to a local HTTP server on a fixed
 * port and deletes the file only when the answer has no error. Each test starts that server before
 * it runs and stops it afterwards.
 */
package com.king.blossomblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.king.core.AppNotRespondingDetectorThread;
import com.king.core.CrashReportSender;
import com.king.usdk.notification.Logger;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** The native log, app-not-responding detection, crash report upload. */
public class EngineDiagnosticsTest extends AppTest {
    /** The manifest's FFCrashSenderHost points here. */
    private static final int CRASH_PORT = 18765;

    private HttpServer mServer;
    /**
     * Each upload's Content-Encoding header and its decompressed body, joined by a space; the
     * server thread writes it and the test thread reads it.
     */
    private final List<String> mReceived = new ArrayList<>();
    /**
     * Reply body for every crash upload; volatile because the test thread sets it while the server
     * thread reads it.
     */
    private volatile String mAnswer = "{}";

    @Before
    public void startCrashServer() throws Exception {
        // Binds the fixed port on loopback; a backlog of 0 lets the system choose its default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", CRASH_PORT), 0);
        mServer.createContext("/crash", exchange -> {
            // Decompressing here means the recorded body is the file's text; the header is stored
            // alongside it so the assertion sees both.
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                mReceived.add(exchange.getRequestHeaders().getFirst("Content-Encoding") + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopCrashServer() {
        // A zero delay frees the fixed port at once, so the next test can bind it again.
        mServer.stop(0);
    }

    @Test
    public void loggerNamesTheCallingClassMethodAndLine() {
        // Takes the line of the next statement from a fresh Throwable's top frame, so the expected
        // lines follow the code; the four Logger calls must stay on consecutive lines.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        Logger.i(3, "info");
        Logger.d(3, "debug");
        Logger.w(3, "warning");
        Logger.e(3, "error");
        String caller = "EngineDiagnosticsTest.loggerNamesTheCallingClassMethodAndLine";
        // subList(2, 6) skips the two lifecycle calls recorded during launch.
        assertEquals(List.of("Logger.logi(3, " + line + ", " + caller + ", info)",
                "Logger.logd(3, " + (line + 1) + ", " + caller + ", debug)",
                "Logger.logw(3, " + (line + 2) + ", " + caller + ", warning)",
                "Logger.loge(3, " + (line + 3) + ", " + caller + ", error)"), engine().subList(2, 6));
    }

    @Test
    public void stalledUiThreadIsReportedUntilItRecovers() throws Exception {
        // Lowers the lag threshold to 300 ms so that a 3.2 s stall is well past it; the finally
        // block sets it back to 10 s.
        AppNotRespondingDetectorThread.setMaximumResponseLag(300);
        AppNotRespondingDetectorThread detector = new AppNotRespondingDetectorThread(9, activity, activity.mGLView);
        detector.start();
        try {
            // Runs pending main-looper work first, so the stall that follows starts from an empty
            // queue.
            idle();
            Thread.sleep(3200); // the main thread stalls: the UI probe stays queued
            // await idles the looper again, which answers the probe; the recorded onStart carries
            // detector id 9 and a lag above the threshold.
            EngineRecorder.Call start = await("AppNotRespondingDetectorThread.onStart");
            assertEquals(9L, start.args[0]);
            assertTrue((Long) start.args[1] > 300);
            assertFalse(engine("AppNotRespondingDetectorThread.onUpdate").isEmpty());
            // After the looper runs, the detector reports recovery once with onStop, and onStart
            // was sent just once for the whole stall.
            assertEquals(List.of("AppNotRespondingDetectorThread.onStop(9)"), List.of(await("AppNotRespondingDetectorThread.onStop").toString()));
            assertEquals(1, engine("AppNotRespondingDetectorThread.onStart").size());
        } finally {
            // kill followed by join ends the detector thread so that it does not outlive the test.
            detector.kill();
            detector.join(3000);
            AppNotRespondingDetectorThread.setMaximumResponseLag(10 * 1000);
        }
        assertFalse(detector.isAlive());
    }

    @Test
    public void crashReportIsSentGzippedAndRemovedWhenAccepted() throws Exception {
        File report = report("{\"crash\":1}");
        CrashReportSender.send(report.getPath());
        // The file disappears only after the server's {} answer; mReceived then shows a gzip
        // upload carrying the file's exact text.
        awaitFor(() -> !report.exists());
        assertEquals(List.of("gzip {\"crash\":1}"), mReceived);
    }

    @Test
    public void crashReportStaysWhenTheAnswerHasAnError() throws Exception {
        // An answer holding an error object makes the sender keep the file.
        mAnswer = "{\"error\":{\"code\":5,\"message\":\"rejected\"}}";
        File report = report("{\"crash\":2}");
        CrashReportSender.send(report.getPath());
        awaitFor(() -> mReceived.size() == 1);
        // Seeing the upload is not enough; settle gives the sender time to act on the answer
        // before the file is checked.
        settle();
        assertTrue(report.exists());
    }

    @Test
    public void crashReportIsNotSentWithoutAValidHost() throws Exception {
        // Edits the installed package's metadata directly, so the sender reads each host value on
        // its next call.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        File report = report("{\"crash\":3}");
        // The first send sees a host that is not a URL and the second sees no host; neither may
        // reach the server.
        metaData.putString("FFCrashSenderHost", "not a url");
        CrashReportSender.send(report.getPath());
        metaData.remove("FFCrashSenderHost");
        CrashReportSender.send(report.getPath());
        settle();
        assertEquals(List.of(), mReceived);
        assertTrue(report.exists());
    }

    private File report(String content) throws Exception {
        // Every test writes crash.json afresh in the files directory, replacing any earlier
        // content.
        File report = new File(activity.getFilesDir(), "crash.json");
        Files.write(report.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return report;
    }

    /**
     * Sleeps and idles 30 times, about 300 ms of real time, for work whose end the test cannot
     * observe.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Polls with real 10 ms sleeps and looper idles for up to 10 s, then asserts once more so that
     * a timeout fails.
     */
    private static void awaitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
