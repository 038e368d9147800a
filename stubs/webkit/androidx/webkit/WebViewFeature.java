// Stand-in for androidx.webkit (not served by Maven Central): only the members the app calls.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    /** The stand-in supports the web message listener and nothing else. */
    public static boolean isFeatureSupported(String feature) {
        // A fixed answer; androidx.webkit instead asks the installed WebView provider.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
