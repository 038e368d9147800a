// Stand-in for androidx.webkit (not served by Maven Central): only the members the app calls.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                           boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    /**
     * Injects an object named jsObjectName into the pages of webView; see WebMessageJsObject for
     * how its messages reach the listener.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName,
                                             Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        // No feature check here, unlike androidx.webkit, which throws
        // UnsupportedOperationException when the WebView lacks WEB_MESSAGE_LISTENER.
        webView.addJavascriptInterface(
                new WebMessageJsObject(webView, jsObjectName, allowedOriginRules, listener),
                jsObjectName);
    }
}
