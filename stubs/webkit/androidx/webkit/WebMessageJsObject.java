// Stand-in for androidx.webkit (not served by Maven Central): the object that
// WebViewCompat.addWebMessageListener injects into the page.
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

import org.json.JSONObject;

public final class WebMessageJsObject {
    private final WebView webView;
    private final String name;
    private final Set<String> allowedOrigins;
    private final WebViewCompat.WebMessageListener listener;

    WebMessageJsObject(WebView webView, String name, Set<String> allowedOrigins,
                       WebViewCompat.WebMessageListener listener) {
        this.webView = webView;
        this.name = name;
        this.allowedOrigins = allowedOrigins;
        this.listener = listener;
    }

    /**
     * Called by the page; hands the message to the listener on the UI thread, with the origin of
     * the WebView's current URL, only when that origin is allowed. The stand-in sees the main frame
     * only.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        webView.post(() -> {
            String url = webView.getUrl();
            if (url == null) return;
            Uri uri = Uri.parse(url);
            String origin = uri.getScheme() + "://" + uri.getHost()
                    + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
            // Exact match only; the library's origin rules also accept "*" and subdomain
            // wildcards.
            if (!allowedOrigins.contains(origin)) return;
            listener.onPostMessage(webView, new WebMessageCompat(message), Uri.parse(origin), true,
                    new JavaScriptReplyProxy() {
                        // Only onmessage hears the reply here; in the library,
                        // addEventListener("message") listeners hear it too.
                        @Override
                        public void postMessage(String reply) {
                            // Called on the UI thread; the page receives the reply as a message
                            // event on the same object.
                            webView.evaluateJavascript("window." + name + ".onmessage && window."
                                    + name + ".onmessage({data: " + JSONObject.quote(reply) + "})",
                                    null);
                        }
                    });
        });
    }
}
