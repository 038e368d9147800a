// Stand-in for androidx.webkit (not served by Maven Central): only the members the app calls.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
