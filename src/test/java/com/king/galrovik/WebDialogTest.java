/*
 * Opens the web dialog fragment against a local HTTP server on a free loopback port, which serves
 * a page titled "Plain" at /plain and "Blossom News - Daily" at any other path. Each test goes
 * through open(), which shows the dialog and polls until the load settles, then reads the
 * fragment's views by id: the split title, the progress bar and loading text, the share button and
 * its chooser intent, the close button's engine call, the saved loading state, and what happens
 * when the activity is recreated or a second dialog is opened.
 */
package com.king.galrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.king.blossomblast.AppTest;
import com.king.galrovik.fragments.WebDialogFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The web dialog's titles, states, share and close. */
public class WebDialogTest extends AppTest {
    /**
     * A fresh server for each test; mBase is its root URL with no trailing slash.
     */
    private HttpServer mServer;
    private String mBase;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, which is read back through getAddress();
        // backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Only the exact path /plain gets the plain title; "/" and every other path get the
            // title with a '-' in it.
            String title = exchange.getRequestURI().getPath().equals("/plain") ? "Plain" : "Blossom News - Daily";
            byte[] body = ("<html><head><title>" + title + "</title></head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /**
     * The closing behaviour comes from ViewCloseType.getTypeFromValue(closeType): the tests use 0
     * for a plain close and 1 for a close that also stops the player.
     */
    private WebDialogFragment open(int closeType, String url) throws InterruptedException {
        WebDialogFragment dialog = WebDialogFragment.newInstance(new Player(1, activity), ViewCloseType.getTypeFromValue(closeType), url, 300, 400);
        dialog.addDialogFragment(activity);
        idle();
        // Polls for at most 10 s, idling between 10 ms sleeps, and stops early once the WebView
        // reports no URL or finished() holds. A timeout is not an error here, so the caller's
        // asserts catch a load that never settles.
        long end = System.currentTimeMillis() + 10000;
        while (webView(dialog).getUrl() != null && !finished(dialog) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        return dialog;
    }

    private boolean finished(WebDialogFragment dialog) {
        // A load counts as done when the title bar is visible, as after a page loads, or when the
        // loading text has gone, as after the failed load in the error test, where both are
        // hidden.
        return view(dialog, R.id.ll_title).getVisibility() == View.VISIBLE || view(dialog, R.id.tw_loading).getVisibility() != View.VISIBLE;
    }

    private static View view(WebDialogFragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    private static WebView webView(WebDialogFragment dialog) {
        return (WebView) view(dialog, R.id.wb_webview);
    }

    private static String text(WebDialogFragment dialog, int id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    @Test
    public void pageShowsItsTitlesAndShares() throws Exception {
        // Registers one activity for plain-text ACTION_SEND so the share button has a target; the
        // test then expects the button to be enabled and a chooser to start.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "share.app";
        share.activityInfo.name = "share.app.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

        WebDialogFragment dialog = open(0, mBase);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.VISIBLE, view(dialog, R.id.ll_title).getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, R.id.pg_loading).getVisibility());
        // The top line keeps the page title from its first separator character on: "Blossom News -
        // Daily" gives "- Daily", while "Plain" has no separator and stays whole.
        assertEquals("- Daily", text(dialog, R.id.tw_title_top));
        // The bottom line is the URL without its scheme, cut before any '/', '#' or '?', which
        // leaves host and port.
        assertEquals("127.0.0.1:" + mServer.getAddress().getPort(), text(dialog, R.id.tw_title_bot));
        assertTrue(view(dialog, R.id.img_right_button).isEnabled());

        view(dialog, R.id.img_right_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT; its text is the URL as loaded (mBase)
        // and its subject is "Share".
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        assertEquals(mBase, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share", sent.getStringExtra(Intent.EXTRA_SUBJECT));

        view(dialog, R.id.img_left_button).performClick();
        idle();
        assertFalse(dialog.isAdded());
        // With close type 0 the left button only dismisses the dialog, and no Player.internalStop
        // call is recorded.
        assertEquals(List.of(), engine("Player.internalStop"));
    }

    @Test
    public void aNewLoadShowsItsProgressAgain() throws Exception {
        WebDialogFragment dialog = open(0, mBase + "/plain");
        assertEquals("Plain", text(dialog, R.id.tw_title_top));

        // Calls the WebViewClient the fragment registered, as if the WebView had started a new
        // load, without any network request.
        shadowOf(webView(dialog)).getWebViewClient().onPageStarted(webView(dialog), mBase, null);
        assertEquals(View.VISIBLE, view(dialog, R.id.pg_loading).getVisibility());
        // A new load resets the bar to 0, brings the loading text back, hides the titles and
        // disables sharing at half opacity.
        assertEquals(0, ((ProgressBar) view(dialog, R.id.pg_loading)).getProgress());
        assertEquals(View.VISIBLE, view(dialog, R.id.tw_loading).getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, R.id.ll_title).getVisibility());
        assertFalse(view(dialog, R.id.img_right_button).isEnabled());
        assertEquals(0.5f, view(dialog, R.id.img_right_button).getAlpha(), 0f);

        Bundle saved = new Bundle();
        dialog.onSaveInstanceState(saved);
        // While a load is in progress the fragment saves 1 under "STATE".
        assertEquals(1, saved.getInt("STATE"));
    }

    @Test
    public void errorHidesTheTitlesAndTheProgressAndCloseAllStopsThePlayer() throws Exception {
        // Port 1 on loopback is expected to have no listener, so the load fails; close type 1 is
        // the close that also stops the player.
        WebDialogFragment dialog = open(1, "http://127.0.0.1:1/");
        assertEquals(View.INVISIBLE, view(dialog, R.id.ll_title).getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, R.id.tw_loading).getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, R.id.pg_loading).getVisibility());

        view(dialog, R.id.img_left_button).performClick();
        idle();
        assertEquals(List.of("Player.internalStop(1, 4)"), engine("Player.internalStop"));
        // Closing with type 1 sends one stop to the engine, removes the fragment and leaves
        // nothing on the back stack.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void savedStateBringsBackTheTitles() throws Exception {
        open(0, mBase);
        // Recreating destroys the activity and builds a new one, so the fragment has to be found
        // again by its tag and its titles must come back with it.
        controller.recreate();
        idle();
        WebDialogFragment restored = (WebDialogFragment) controller.get().getFragmentManager().findFragmentByTag("galrovik_web_view");
        assertEquals("- Daily", text(restored, R.id.tw_title_top));
        assertEquals(View.VISIBLE, view(restored, R.id.ll_title).getVisibility());

        // A load started on the restored fragment still shows the loading text, so its
        // WebViewClient is wired to the new views.
        shadowOf(webView(restored)).getWebViewClient().onPageStarted(webView(restored), mBase, null);
        assertEquals(View.VISIBLE, view(restored, R.id.tw_loading).getVisibility());
    }

    @Test
    public void aSecondDialogReplacesTheFirst() throws Exception {
        WebDialogFragment first = open(0, mBase + "/plain");
        // Opening a second dialog while the first is showing removes the first fragment.
        WebDialogFragment second = open(0, mBase);
        assertFalse(first.isAdded());
        assertTrue(second.getDialog().isShowing());
    }
}
