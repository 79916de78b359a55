/*
 * Robolectric tests of the SDK's Java side, driven through its internal entry points. Before each
 * test a local HTTP server starts on a free port, and the SDK is configured and resumed against
 * the test activity. After each test the SDK is terminated and the server stopped. Engine-bound
 * calls are read back from EngineRecorder, and awaitEvents polls for them while advancing the main
 * looper, because many results arrive later from the looper or from background threads.
 */
package com.galrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.king.blossomblast.AppTest;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Configuration, downloads, images, videos, ad controls and URIs. */
public class GalrovikSdkTest extends AppTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * The server's handler thread adds one "METHOD URI" string per request, such as "GET
     * /track?id=1".
     */
    private final List<String> mRequests = new ArrayList<>();
    private File mClip;

    @Before
    public void configure() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes its default, so tests never
        // collide on a fixed port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path and always answers 200 with the same 15-byte body,
        // whose length must be sent before the body.
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "downloaded body".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();

        mClip = clip();
        // The third argument turns toasts on, as the first test shows; here they stay off.
        GalrovikSDK.internalConfigure(activity, true, false);
        // Resumed so playback calls are accepted; while the SDK is paused, playing a video returns
        // GALROVIK_RESULT_NOT_READY.
        GalrovikSDK.internalOnResume();
    }

    @After
    public void terminate() {
        GalrovikSDK.internalTerminate();
        mServer.stop(0);
    }

    private static List<EngineRecorder.Call> awaitEvents(String name, int handle, int count) throws InterruptedException {
        // Polls for up to 10 seconds; each round advances the main looper by 10 ms and sleeps 10
        // ms so background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        List<EngineRecorder.Call> found = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            found.clear();
            // The list is rebuilt each round; handle is autoboxed to Integer, so only calls whose
            // first argument is an Integer of the same value are counted.
            for (EngineRecorder.Call call : EngineRecorder.calls()) if (call.name.equals(name) && call.args[0].equals(handle)) found.add(call);
            if (found.size() >= count) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("the engine had " + engine());
    }

    private static String event(String name, int handle, int index) throws InterruptedException {
        // Waits for index + 1 matching calls and returns the one at that index as text; for
        // example, index 1 is the second event for that handle.
        return awaitEvents(name, handle, index + 1).get(index).toString();
    }

    private static <T> T field(String name) {
        // Reads a private static field of GalrovikSDK; the type comes from the assignment, so a
        // wrong target type fails with a ClassCastException.
        return ReflectionHelpers.getStaticField(GalrovikSDK.class, name);
    }

    private File picture() throws Exception {
        File picture = new File(activity.getFilesDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 40 by 20 PNG, whose 40-pixel width the image test checks in the view that
            // shows it.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void configureReportsTheScreenAndToastsOnlyWhenAsked() {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals("GalrovikSDK.on_screen_changed(" + width + ", " + height + ")", engine("GalrovikSDK.on_screen_changed").get(0));
        for (int component = 0; component < 7; component++) {
            GalrovikSDK.setComponentLayout(component, true, false, true, GalrovikSDK.GALROVIK_PLACEMENT_CENTER, 0, 0, 0, 0, 0);
        }

        // Ad request ids count from 1, and the counter survives a reconfigure: the second request
        // is 2 and, with toasts now on, shows "Ad requested = 2".
        assertEquals(1, GalrovikSDK.internalRequestAd());
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        GalrovikSDK.internalConfigure(activity, true, true);
        assertEquals(2, GalrovikSDK.internalRequestAd());
        idle();
        assertTrue(ShadowToast.showedToast("Ad requested = 2"));

        assertTrue(GalrovikSDK.internalOnPause());
        assertTrue(GalrovikSDK.internalOnStop());
        assertTrue(GalrovikSDK.internalOnStart());
        // After terminate, a request returns 0, and a fresh configure restarts the count at 1.
        GalrovikSDK.internalTerminate();
        assertEquals(0, GalrovikSDK.internalRequestAd());
        GalrovikSDK.internalConfigure(activity, false, false);
        assertEquals(1, GalrovikSDK.internalRequestAd());
    }

    @Test
    public void terminateStopsTheOrientationListener() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present, configure registers exactly one sensor listener, and
        // terminate removes it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        GalrovikSDK.internalConfigure(activity, true, false);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        GalrovikSDK.internalTerminate();
        assertEquals(List.of(), shadowOf(sensors).getListeners());
        GalrovikSDK.internalConfigure(activity, true, false);
    }

    @Test
    public void downloadsHandOnTheBytesCappedOrTheReason() throws Exception {
        File file = new File(activity.getFilesDir(), "data.bin");
        // 10000 zero bytes read with a cap of 5000 yield exactly 5000 bytes, while a cap of 0
        // returns the whole 15-byte server body.
        Files.write(file.toPath(), new byte[10000]);
        int local = GalrovikSDK.internalRequestDownload(file.getPath(), 5000);
        EngineRecorder.Call complete = awaitEvents("GalrovikSDK.on_download_complete", local, 1).get(0);
        assertEquals(5000, ((byte[]) complete.args[1]).length);

        int web = GalrovikSDK.internalRequestDownload(mBase + "/file", 0);
        assertArrayEquals("downloaded body".getBytes(StandardCharsets.UTF_8), (byte[]) awaitEvents("GalrovikSDK.on_download_complete", web, 1).get(0).args[1]);

        // A missing file URI reports a failure whose text names FileNotFoundException.
        int missing = GalrovikSDK.internalRequestDownload("file:///no/such/file", 100);
        assertTrue(event("GalrovikSDK.on_download_failed", missing, 0).contains("FileNotFoundException"));
        // Download handles count 1, 2, 3 in request order.
        assertEquals(List.of(local, web, missing), List.of(1, 2, 3));
        // A fourth download is awaited so that later events have time to arrive; the missing file
        // must still have only one failure event.
        awaitEvents("GalrovikSDK.on_download_complete", GalrovikSDK.internalRequestDownload(file.getPath(), 0), 1);
        assertEquals(1, awaitEvents("GalrovikSDK.on_download_failed", missing, 1).size());
    }

    @Test
    public void imagesShowBehindOrInFrontAndHide() throws Exception {
        // Handle 99 was never requested, so showing it is rejected as an invalid parameter.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalShowImage(99, 3, 0, 1, 0, 0, 0, 0));
        int image = GalrovikSDK.internalRequestImage(picture().getPath());
        assertEquals("GalrovikSDK.post_image_event(" + image + ", 0)", event("GalrovikSDK.post_image_event", image, 0));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetImageStatus(image));

        GalrovikSDK.internalSetupAdView();
        // Shown in front at bottom-left and stretched to 100 by 50: code 1 is posted, and sAdView2
        // gets the 40-pixel image, those layout sizes and gravity BOTTOM|LEFT.
        assertEquals(0, GalrovikSDK.internalShowImage(image, GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM | GalrovikSDK.GALROVIK_PLACEMENT_LEFT,
                GalrovikSDK.GALROVIK_SCALING_STRETCH, GalrovikSDK.GALROVIK_LEVEL_INFRONT, 0, 0, 100, 50));
        assertEquals("GalrovikSDK.post_image_event(" + image + ", 1)", event("GalrovikSDK.post_image_event", image, 1));
        MediaBackgroundView front = field("sAdView2");
        assertEquals(40, front.getImageWidth());
        assertEquals(List.of(100, 50), List.of(front.getLayoutParams().width, front.getLayoutParams().height));
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.LEFT, ((android.widget.FrameLayout.LayoutParams) front.getLayoutParams()).gravity);

        // Showing again behind, centred and at full scale, puts the same handle into sAdView.
        GalrovikSDK.internalShowImage(image, GalrovikSDK.GALROVIK_PLACEMENT_CENTER, GalrovikSDK.GALROVIK_SCALING_FULL, GalrovikSDK.GALROVIK_LEVEL_BEHIND, 0, 0, 0, 0);
        MediaBackgroundView behind = field("sAdView");
        assertEquals(image, behind.mHandle);

        GalrovikSDK.internalHideImage(image);
        // Hiding posts code 2 twice, read at indices 3 and 4, and leaves the front view with no
        // image (width 0).
        assertEquals(List.of("GalrovikSDK.post_image_event(" + image + ", 2)", "GalrovikSDK.post_image_event(" + image + ", 2)"),
                List.of(event("GalrovikSDK.post_image_event", image, 3), event("GalrovikSDK.post_image_event", image, 4)));
        assertEquals(0, front.getImageWidth());

        // The first release succeeds and clears sAdView once the looper runs; a second release
        // fails, and the handle then reads FAILED_TO_LOAD.
        assertTrue(GalrovikSDK.internalReleaseImage(image));
        idle();
        assertNull(field("sAdView"));
        assertFalse(GalrovikSDK.internalReleaseImage(image));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(image));
    }

    @Test
    public void badImagesFail() throws Exception {
        // A missing file and a non-image file both post code -1 and end as FAILED_TO_LOAD.
        int missing = GalrovikSDK.internalRequestImage(new File(activity.getFilesDir(), "none.png").getPath());
        assertEquals("GalrovikSDK.post_image_event(" + missing + ", -1)", event("GalrovikSDK.post_image_event", missing, 0));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(missing));

        File text = new File(activity.getFilesDir(), "text.png");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        int undecodable = GalrovikSDK.internalRequestImage(text.getPath());
        assertEquals("GalrovikSDK.post_image_event(" + undecodable + ", -1)", event("GalrovikSDK.post_image_event", undecodable, 0));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(undecodable));
        GalrovikSDK.internalSetupAdView();
        // A known handle that failed gives NOT_READY, unlike the INVALID_PARAM returned for an
        // unknown handle.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_NOT_READY, GalrovikSDK.internalShowImage(undecodable, 3, 0, 0, 0, 0, 0, 0));
    }

    private int readyVideo(boolean linear) throws Exception {
        // Code 0 with a second value of 0 marks the clip as loaded.
        int video = GalrovikSDK.internalRequestVideo(mClip.getPath(), linear);
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 0, 0)", event("GalrovikSDK.post_video_event", video, 0));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetVideoStatus(video));
        return video;
    }

    @Test
    public void videoPlaysToItsEnd() throws Exception {
        // Component 0's layout of 160 by 90 at bottom-right is what sizes the video view checked
        // below.
        GalrovikSDK.setComponentLayout(0, true, false, true, GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM | GalrovikSDK.GALROVIK_PLACEMENT_RIGHT, 0, 0, 0, 160, 90);
        int video = readyVideo(false);
        assertEquals(5000, GalrovikSDK.internalGetVideoDuration(video));
        assertEquals(-1, GalrovikSDK.internalGetVideoDuration(99));
        // The result sits in the high 32 bits: query 0 gives 640L << 32, which is 2748779069440,
        // and query 1 gives 360 the same way.
        assertEquals(640L << 32, new GalrovikSDK().internalQueryInt(0, video));
        assertEquals(360L << 32, new GalrovikSDK().internalQueryInt(1, video));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, new GalrovikSDK().internalQueryInt(0, 99));

        // While the SDK is paused, play returns NOT_READY; after resume it returns 0, posts code 1
        // and shows the video dialog.
        GalrovikSDK.internalOnPause();
        assertEquals(GalrovikSDK.GALROVIK_RESULT_NOT_READY, GalrovikSDK.internalPlayVideo(video, 0));
        GalrovikSDK.internalOnResume();
        assertEquals(0, GalrovikSDK.internalPlayVideo(video, 0));
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 1, 1)", event("GalrovikSDK.post_video_event", video, 1));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_PLAYING, GalrovikSDK.internalGetVideoStatus(video));
        Dialog videoLayer = field("sVideoDialog");
        assertTrue(videoLayer.isShowing());
        View view = field("sVideoView");
        assertEquals(List.of(160, 90), List.of(view.getLayoutParams().width, view.getLayoutParams().height));
        assertEquals(0, GalrovikSDK.internalUpdateVideoWindow(readyVideo(true), 0, 0, 100, 100, true));
        idle();

        // Pause and resume post codes 6 and 7, with 0 and 1 as their second values.
        GalrovikSDK.internalPauseVideo(video);
        GalrovikSDK.internalResumeVideo(video);
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 6, 0)", event("GalrovikSDK.post_video_event", video, 2));
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 7, 1)", event("GalrovikSDK.post_video_event", video, 3));

        // Advancing 5100 ms passes the 5000 ms end: code 2 with 5000 is posted, the status becomes
        // FINISHED and the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 2, 5000)", event("GalrovikSDK.post_video_event", video, 4));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FINISHED, GalrovikSDK.internalGetVideoStatus(video));
        assertFalse(videoLayer.isShowing());
        assertTrue(GalrovikSDK.internalReleaseVideo(video));
        assertFalse(GalrovikSDK.internalReleaseVideo(video));
    }

    @Test
    public void videoStoppedEarlyIsSkippedAndAMissingFileFails() throws Exception {
        int video = readyVideo(true);
        // Orientation 2 makes the activity request landscape while the video plays.
        GalrovikSDK.internalSetOrientation(video, 2);
        GalrovikSDK.internalUpdateVideoWindow(video, 0, 0, 100, 100, false);
        GalrovikSDK.internalPlayVideo(video, 0);
        event("GalrovikSDK.post_video_event", video, 1);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // After 1.2 s of playback, a seek to 2000 ms reads back as position 2000.
        GalrovikSDK.internalSetVideoPosition(video, 2000);
        idle();
        assertEquals(2000, GalrovikSDK.internalGetVideoPosition(video));
        // Stopping early posts code 3 with position 2000, marks the video FAILED_TO_LOAD and puts
        // the requested orientation back to unspecified.
        assertTrue(GalrovikSDK.internalStopVideo(video));
        assertEquals("GalrovikSDK.post_video_event(" + video + ", 3, 2000)", event("GalrovikSDK.post_video_event", video, 2));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetVideoStatus(video));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        String missing = new File(activity.getFilesDir(), "missing.mp4").getPath();
        // The shadow player throws FileNotFoundException for this path, so the request returns
        // handle 0, which reads as FAILED_TO_LOAD and is refused by play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        int failed = GalrovikSDK.internalRequestVideo(missing, false);
        assertEquals(0, failed);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetVideoStatus(failed));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalPlayVideo(failed, 0));
    }

    @Test
    public void adControlsShowAsFlaggedAndTheirTapsReachTheEngine() throws Exception {
        // Set before playing, so the link button already shows this text.
        GalrovikSDK.setLinkText("Buy now");
        int video = readyVideo(false);
        GalrovikSDK.internalPlayVideo(video, 1);
        event("GalrovikSDK.post_video_event", video, 1);
        Button exit = field("sExitButton");
        Button link = field("sLinkButton");
        TextView time = field("sAdTimeText");
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals("Buy now", link.getText().toString());

        GalrovikSDK.internalShowLink(true);
        // Bit 3 of the component mask toggles the link button, and clearing it makes the button
        // INVISIBLE rather than GONE.
        GalrovikSDK.internalShowAdComponents(1 << 3, true);
        idle();
        assertEquals(View.VISIBLE, link.getVisibility());
        GalrovikSDK.internalShowAdComponents(1 << 3, false);
        idle();
        assertEquals(View.INVISIBLE, link.getVisibility());
        GalrovikSDK.internalShowAdComponents(1 << 3, true);

        // The time is shown as minutes.seconds: 75.4 gives 75 whole seconds, 1 minute 15, so
        // "(1.15)". Index 1 of 3 adds "2/3", and a negative time drops the bracket.
        GalrovikSDK.internalShowAdTime(true, 75.4f, 0, 1);
        idle();
        assertEquals("Ad : (1.15)", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
        GalrovikSDK.internalShowAdTime(true, 5.0f, 1, 3);
        idle();
        assertEquals("Ad 2/3 : (0.05)", time.getText().toString());
        GalrovikSDK.internalShowAdTime(true, -1f, 1, 3);
        idle();
        assertEquals("Ad 2/3", time.getText().toString());

        ((View) field("sTouchView")).performClick();
        // Taps on the touch view, link and exit button, then a back key on the controls dialog,
        // give on_tap_ad, on_tap_link and on_exit_or_skip twice; the sublist from the first
        // on_tap_ad shows that nothing else followed.
        link.performClick();
        exit.performClick();
        Dialog controls = field("sMediaControlDialog");
        controls.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("GalrovikSDK.on_tap_ad()", "GalrovikSDK.on_tap_link()", "GalrovikSDK.on_exit_or_skip()", "GalrovikSDK.on_exit_or_skip()"),
                engine().subList(engine().indexOf("GalrovikSDK.on_tap_ad()"), engine().size()));

        GalrovikSDK.internalShowExitButton(false);
        idle();
        assertEquals(View.INVISIBLE, exit.getVisibility());
    }

    @Test
    public void urisOpenAViewerOrAreFetched() throws Exception {
        // Going to a URI starts an ACTION_VIEW activity with exactly that URI.
        assertTrue(GalrovikSDK.internalGoToURI("https://example.org/offer"));
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/offer"), view.getData());

        // The post is sent as a GET in the background, so the loop waits up to 10 s for the server
        // to record it, idling the looper meanwhile.
        assertTrue(GalrovikSDK.internalPostURI(mBase + "/track?id=1"));
        long end = System.currentTimeMillis() + 10000;
        while (mRequests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(List.of("GET /track?id=1"), mRequests);
    }
}
