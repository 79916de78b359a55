// Stand-in for the WebView renderer (Robolectric renders no pages): a shadow of WebView that, on
// loadUrl, fetches the URL on a background thread and then calls the clients on the main looper as
// a browser would. Registered in robolectric.properties.
package webstub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
                int code = WebViewClient.ERROR_CONNECT;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    if (code >= 400) {
                        error = "HTTP " + code;
                    } else {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            in.transferTo(body);
                        }
                        Matcher matcher = TITLE.matcher(body.toString(StandardCharsets.UTF_8));
                        title = matcher.find() ? matcher.group(1).trim() : null;
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                deliver(url, title, code, error);
            }
        }, "WebViewRenderer").start();
    }

    private void deliver(final String url, final String title, final int code, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                if (client != null) client.onPageStarted(mView, url, null);
                if (chrome != null) chrome.onProgressChanged(mView, 100);
                if (chrome != null && title != null) chrome.onReceivedTitle(mView, title);
                if (client != null && error != null) client.onReceivedError(mView, code, error, url);
                if (client != null) client.onPageFinished(mView, url);
            }
        });
    }
}
