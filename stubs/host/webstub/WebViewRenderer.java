// Stand-in for the WebView renderer (Robolectric renders no pages): a shadow of WebView that, on
// loadUrl, fetches the URL on a background thread and then calls the clients on the main looper as
// a browser would: any HTTP answer is a loaded page (its <title> received), a status of 400 or more
// is also reported through onReceivedHttpError, and only a page that can't be reached gives
// onReceivedError. Registered in robolectric.properties.
package webstub;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On loadUrl the page is fetched off the main thread, then every client callback is posted
 * together to the main looper, which differs from WebView in the ways noted below.
 */
@Implements(WebView.class)
public class WebViewRenderer extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    private WebView mView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String title = null;
                String error = null;
                WebResourceResponse httpError = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                        if (in != null) in.transferTo(body);
                    }
                    if (code >= 400) {
                        Map<String, String> headers = new HashMap<>();
                        connection.getHeaderFields().forEach((name, values) -> {
                            if (name != null) headers.put(name, String.join(", ", values));
                        });
                        String reason = connection.getResponseMessage();
                        httpError = new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), code,
                                reason == null || reason.isEmpty() ? "HTTP " + code : reason, headers, new ByteArrayInputStream(body.toByteArray()));
                    }
                    Matcher matcher = TITLE.matcher(body.toString(StandardCharsets.UTF_8));
                    title = matcher.find() ? matcher.group(1).trim() : null;
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                deliver(url, title, error, httpError);
            }
        }, "WebViewRenderer").start();
    }

    private void deliver(final String url, final String title, final String error, final WebResourceResponse httpError) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                // onPageStarted is called only after the whole fetch has finished, unlike WebView,
                // which calls it as the load begins.
                if (client != null) client.onPageStarted(mView, url, null);
                // Only a final progress of 100 is reported, unlike WebView, which also reports
                // intermediate values.
                if (chrome != null) chrome.onProgressChanged(mView, 100);
                if (chrome != null && title != null) chrome.onReceivedTitle(mView, title);
                // Any exception gives ERROR_CONNECT through the older four-argument
                // onReceivedError alone, so a client that overrides only the WebResourceError
                // overload hears nothing, unlike WebView.
                if (client != null && error != null) client.onReceivedError(mView, WebViewClient.ERROR_CONNECT, error, url);
                if (client != null && httpError != null) client.onReceivedHttpError(mView, mainFrameGet(url), httpError);
                if (client != null) client.onPageFinished(mView, url);
            }
        });
    }

    /** The page's own request, as the client sees it. */
    private static WebResourceRequest mainFrameGet(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
