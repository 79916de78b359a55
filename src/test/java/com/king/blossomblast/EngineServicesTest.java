/*
 * Exercises engine-facing helpers against a local HTTP server on a system-chosen loopback port. It
 * covers Http posts and their callbacks, ThreadContainer's delayed main-thread calls,
 * HiddenWebView's launch-and-poll status codes, AdProviderNameValuePairs lookups and
 * DefoldContext. Results arrive on other threads, so the tests either await a named engine call or
 * poll with real sleeps and looper idles.
 */
package com.king.blossomblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.king.adprovider.AdProviderNameValuePairs;
import com.king.analytics.DefoldContext;
import com.king.apa.Http;
import com.king.apa.ThreadContainer;
import com.king.gameplatform.adtruth.HiddenWebView;
import com.sun.net.httpserver.HttpServer;

import enginestub.EngineRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** HTTP, main-thread calls, the hidden web view, and the small holders. */
public class EngineServicesTest extends AppTest {
    private HttpServer mServer;
    /**
     * Base URL built from the port the system chose, so tests never compete for a fixed port.
     */
    private String mBase;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo answers with the request's Content-Type, a colon and the body, so a test can check
        // that both reached the server.
        mServer.createContext("/echo", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = (exchange.getRequestHeaders().getFirst("Content-Type") + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.createContext("/page", exchange -> {
            byte[] body = "<html><title>Page</title></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.createContext("/missing", exchange -> {
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void httpPostHandsTheAnswerToTheEngine() throws Exception {
        new Http(7).post("r1", mBase + "/echo", "text/plain", "hello");
        // The callback carries Http id 7, the request tag r1, status 200 and the echoed body.
        assertEquals("Http.onCallback(7, r1, 200, text/plain:hello)", await("Http.onCallback").toString());
    }

    @Test
    public void httpFailuresGiveMinusOneAndNothingAfterReset() throws Exception {
        Http http = new Http(7);
        http.post("missing", mBase + "/missing", "text/plain", "x");
        // An HTTP 404 is reported to the engine as status -1, not as 404.
        assertTrue(await("Http.onCallback").toString().startsWith("Http.onCallback(7, missing, -1, "));

        EngineRecorder.clear();
        // With the server stopped the next post cannot connect; the callback still gives -1,
        // followed by the exception message.
        mServer.stop(0);
        http.post("refused", mBase + "/echo", "text/plain", "x");
        assertTrue(await("Http.onCallback").toString().startsWith("Http.onCallback(7, refused, -1, Connection refused"));

        EngineRecorder.clear();
        // After resetHttpInstance a post produces no callback; the 300 ms sleep and idle give a
        // late callback time to show up.
        http.resetHttpInstance();
        http.post("dropped", mBase + "/echo", "text/plain", "x");
        Thread.sleep(300);
        idle();
        assertEquals(List.of(), engine("Http.onCallback"));
    }

    @Test
    public void threadContainerRunsOnTheMainThreadAfterTheDelayUnlessReset() {
        ThreadContainer container = new ThreadContainer(5);
        container.invokeOnMainThread(100, "later");
        // With a 100 ms delay nothing runs after 99 ms of looper time, and the call runs once the
        // 100th ms passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of(), engine("ThreadContainer.execute"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("ThreadContainer.execute(5, later)"), engine("ThreadContainer.execute"));

        container.invokeOnMainThread(100, "dropped");
        // Resetting drops the pending call, so 200 ms later there is still only one execute.
        container.resetContainer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, engine("ThreadContainer.execute").size());
    }

    @Test
    public void hiddenWebViewPollsBusyThenTheOutcomeOnceThenUnknown() throws Exception {
        HiddenWebView hidden = new HiddenWebView();
        int ok = hidden.launch(mBase + "/page");
        int bad = hidden.launch("http://127.0.0.1:1/");
        // The two launches here return ids 1 and 2.
        assertEquals(1, ok);
        assertEquals(2, bad);
        // Status 1 means the page is still loading, read right after launch.
        assertEquals(1, hidden.pollStatus(ok));

        // The page that loads ends as 2 and the unreachable port ends as 3; once read, each polls
        // as 0, the same as the never-launched id 99.
        assertEquals(2, pollUntilDone(hidden, ok));
        assertEquals(0, hidden.pollStatus(ok));
        assertEquals(3, pollUntilDone(hidden, bad));
        assertEquals(0, hidden.pollStatus(bad));
        assertEquals(0, hidden.pollStatus(99));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view is never added to the activity's content view.
        for (int i = 0; i < content.getChildCount(); i++) assertFalse(content.getChildAt(i) instanceof WebView);
    }

    /**
     * Polls while the status is 1, idling the looper between real 10 ms sleeps, for up to 10 s,
     * and returns the last status.
     */
    private static int pollUntilDone(HiddenWebView hidden, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int status = hidden.pollStatus(id);
        while (status == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
            status = hidden.pollStatus(id);
        }
        return status;
    }

    @Test
    public void adProviderPairsAnswerDefaultsAndNullPastTheEnd() {
        AdProviderNameValuePairs pairs = new AdProviderNameValuePairs();
        assertTrue(pairs.isEmpty());
        pairs.add("network", "local");
        pairs.add("empty", null);
        assertEquals("local", pairs.getValue("network", "none"));
        // getValue returns the default for a key stored with a null value as well as for an absent
        // key.
        assertEquals("none", pairs.getValue("empty", "none"));
        assertEquals("none", pairs.getValue("absent", "none"));
        assertEquals(2, pairs.getNumEntries());
        // Index 1 is checked only for being one of the two keys, so the test leaves their order
        // open.
        assertTrue(List.of("network", "empty").contains(pairs.getKeyAtIndex(1)));
        // Indices outside 0 to size-1 give null instead of throwing.
        assertNull(pairs.getKeyAtIndex(2));
        assertNull(pairs.getKeyAtIndex(-1));
        pairs.clear();
        assertFalse(pairs.getNumEntries() > 0);
    }

    @Test
    public void defoldContextHoldsTheContextTheEngineHandsIt() {
        DefoldContext.set(activity);
        assertSame(activity, DefoldContext.get());
    }
}
