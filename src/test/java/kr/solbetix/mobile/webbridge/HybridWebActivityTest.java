package kr.solbetix.mobile.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.webkit.WebMessageJsObject;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import kr.solbetix.mobile.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;

@RunWith(RobolectricTestRunner.class)
public class HybridWebActivityTest {
    private ActivityController<HybridWebActivity> controller;

    private HybridWebActivity start(String route) {
        Intent intent = new Intent().putExtra(HybridWebActivity.EXTRA_ROUTE, route);
        controller = Robolectric.buildActivity(HybridWebActivity.class, intent).setup();
        return controller.get();
    }

    private static ViewGroup container(HybridWebActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(HybridWebActivity activity) {
        ViewGroup container = container(activity);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        return null;
    }

    private static WebViewClient client(HybridWebActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The failure screen's text, retry and close buttons, or null when it is not shown. */
    private static ViewGroup failure(HybridWebActivity activity) {
        ViewGroup container = container(activity);
        View last = container.getChildAt(container.getChildCount() - 1);
        return last instanceof WebView || !(last instanceof ViewGroup) ? null : (ViewGroup) last;
    }

    private static JSONObject bridge(HybridWebActivity activity, String message) throws Exception {
        WebView view = webView(activity);
        ((WebMessageJsObject) shadowOf(view).getJavascriptInterface("HermesNative")).postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        String data = script.substring(script.indexOf("{data: ") + 7, script.lastIndexOf("})"));
        return new JSONObject((String) new JSONTokener(data).nextValue());
    }

    @Test
    public void routeLoadsTheTrustedUrlAndUnknownOrMissingFallsBackHome() {
        assertEquals("https://web.hermes.example/#people",
                shadowOf(webView(start("people"))).getLastLoadedUrl());
        assertEquals("https://web.hermes.example/#home",
                shadowOf(webView(start("admin"))).getLastLoadedUrl());
        assertEquals("https://web.hermes.example/#home",
                shadowOf(webView(start(null))).getLastLoadedUrl());
    }

    @Test
    public void navigationKeepsTrustedRoutesAndSendsOthersAway() {
        HybridWebActivity activity = start("home");
        WebViewClient client = client(activity);
        WebView view = webView(activity);
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://web.hermes.example/#knowledge", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/page", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://ads.example/frame", false)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://web.hermes.example/embed?x=1", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failuresShowTheFailureScreenWithRetryAndClose() {
        HybridWebActivity activity = start("recordings");
        WebView first = webView(activity);
        client(activity).onReceivedError(first, request("https://web.hermes.example/app.js", false), null);
        assertNull(failure(activity));

        client(activity).onReceivedError(first, request("https://web.hermes.example/#recordings", true), null);
        ViewGroup failure = failure(activity);
        assertEquals("네트워크에 연결할 수 없습니다. 연결 상태를 확인해 주세요.",
                ((TextView) failure.getChildAt(0)).getText().toString());
        Button retry = (Button) failure.getChildAt(1);
        assertEquals("다시 연결", retry.getText().toString());
        retry.performClick();
        assertNull(failure(activity));
        WebView fresh = webView(activity);
        assertFalse(fresh == first);
        assertEquals("https://web.hermes.example/#recordings", shadowOf(fresh).getLastLoadedUrl());

        SslErrorHandler handler = new SslErrorHandler();
        client(activity).onReceivedSslError(fresh, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        assertEquals("서버 인증서를 확인할 수 없어 연결을 차단했습니다.",
                ((TextView) failure(activity).getChildAt(0)).getText().toString());
        ((Button) failure(activity).getChildAt(1)).performClick();

        assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
        Button close = (Button) failure(activity).getChildAt(2);
        assertEquals("네이티브 화면으로 돌아가기", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksWebHistoryThenLeaves() {
        HybridWebActivity activity = start("home");
        WebView view = webView(activity);
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(view).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clientCertificateRequestIsCancelledWithoutAliasOrForAnotherHost() {
        HybridWebActivity activity = start("home");
        boolean[] cancelled = new boolean[2];
        client(activity).onReceivedClientCertRequest(webView(activity), certRequest("web.hermes.example", cancelled, 0));
        activity.getSharedPreferences("solbetix", 0).edit().putString("certificate_alias", "device").commit();
        client(activity).onReceivedClientCertRequest(webView(activity), certRequest("other.example", cancelled, 1));
        assertTrue(cancelled[0] && cancelled[1]);
    }

    private static ClientCertRequest certRequest(String host, boolean[] cancelled, int index) {
        return new ClientCertRequest() {
            @Override public String[] getKeyTypes() { return new String[0]; }
            @Override public Principal[] getPrincipals() { return new Principal[0]; }
            @Override public String getHost() { return host; }
            @Override public int getPort() { return 443; }
            @Override public void proceed(PrivateKey key, X509Certificate[] chain) { }
            @Override public void ignore() { }
            @Override public void cancel() { cancelled[index] = true; }
        };
    }

    @Test
    public void bridgeAnswersCapabilitiesStateAndOpen() throws Exception {
        HybridWebActivity activity = start("recordings");
        JSONObject capabilities = bridge(activity,
                "{\"id\":\"c1\",\"version\":1,\"type\":\"capabilities.get\",\"payload\":{}}");
        assertEquals("c1", capabilities.getString("id"));
        assertTrue(capabilities.getBoolean("ok"));
        assertEquals("1.0", capabilities.getJSONObject("payload").getString("appVersion"));
        assertEquals(1, capabilities.getJSONObject("payload").getLong("appVersionCode"));

        activity.getSharedPreferences("solbetix", 0).edit().putBoolean("recording_active", true)
                .putInt("recording_sequence", -3).commit();
        activity.getSharedPreferences("solbetix-live-segments", 0).edit().putString("a.m4a", "{}").commit();
        JSONObject state = bridge(activity,
                "{\"id\":\"s1\",\"version\":1,\"type\":\"recording.state.get\",\"payload\":{}}")
                .getJSONObject("payload");
        assertTrue(state.getBoolean("active"));
        assertEquals(0, state.getInt("sequence"));
        assertEquals(1, state.getInt("pendingSegments"));

        JSONObject opened = bridge(activity,
                "{\"id\":\"o1\",\"version\":1,\"type\":\"recording.open\",\"payload\":{}}");
        assertTrue(opened.getJSONObject("payload").getBoolean("opened"));
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra("open_native_recording", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, launcher.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TextView chip = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals("녹음 중 · 업로드 대기 1개", chip.getText().toString());
    }

    @Test
    public void bridgeRejectsBadRequests() throws Exception {
        HybridWebActivity activity = start("home");
        String[][] cases = {
                {"not json", "unknown", "invalid_request"},
                {"{\"version\":1,\"type\":\"capabilities.get\",\"payload\":{}}", "", "invalid_request"},
                {"{\"id\":\"" + "x".repeat(101) + "\",\"version\":1,\"payload\":{}}", "x".repeat(101), "invalid_request"},
                {"{\"id\":\"v\",\"version\":2,\"type\":\"capabilities.get\",\"payload\":{}}", "v", "invalid_request"},
                {"{\"id\":\"p\",\"version\":1,\"type\":\"capabilities.get\",\"payload\":[]}", "p", "invalid_request"},
                {"{\"id\":\"u\",\"version\":1,\"type\":\"files.delete\",\"payload\":{}}", "u", "unsupported_command"},
        };
        for (String[] c : cases) {
            JSONObject reply = bridge(activity, c[0]);
            assertFalse(reply.getBoolean("ok"));
            assertEquals(c[1], reply.getString("id"));
            assertEquals(c[2], reply.getJSONObject("error").getString("code"));
        }
    }
}
