/*
 * Shows one web screen: a WebView loading a route on the trusted origin, with a thin progress
 * strip above it and an in-place error panel when loading fails. onCreate turns the route extra
 * into a URL, builds the shell, then creates the WebView. Retry replaces the WebView with a fresh
 * one that loads the same starting URL. SecureClient keeps navigation on allowed URLs, refuses
 * certificate errors and answers client certificate requests through a background worker.
 */
package kr.solbetix.mobile.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.security.KeyChain;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.solbetix.mobile.designsystem.HermesDesign;

public final class HybridWebActivity extends Activity {
    /**
     * Holds a route name; a missing or unknown value resolves to the home route.
     */
    public static final String EXTRA_ROUTE = "route";
    private WebView webView;
    private ProgressBar progress;
    private LinearLayout container;
    /**
     * Kept so that retry reloads the starting page, not the page the user had navigated to.
     */
    private String initialUrl;
    /**
     * Single worker for the blocking KeyChain lookups, which must not run on the UI thread; it is
     * shut down in onDestroy.
     */
    private final ExecutorService certificates = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        initialUrl = HybridWebPolicy.route(getIntent().getStringExtra(EXTRA_ROUTE));
        buildShell();
        // buildShell must run first because createWebView adds the WebView into the container it
        // creates.
        createWebView(initialUrl);
    }

    private void buildShell() {
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(HermesDesign.BACKGROUND);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        container.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, HermesDesign.dp(this, 3)));
        setContentView(container);
    }

    private void createWebView(String url) {
        // On retry the old WebView is detached and destroyed before the new one is added, so only
        // one WebView lives in the container.
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
        }
        webView = new WebView(this);
        // Remote debugging follows the build's debuggable flag, so it is on for debug builds and
        // off otherwise.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off and mixed content refused, an https page cannot pull
        // local files or plain http subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // 네이티브 브리지는 신뢰 출처의 메인 프레임 요청에만 응답합니다.
        HybridBridge.install(webView, this);
        webView.setWebViewClient(new SecureClient());
        container.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        webView.loadUrl(url);
    }

    private void showFailure(String message) {
        progress.setVisibility(View.GONE);
        // The failed WebView is only hidden, so the retry path can still remove and destroy it.
        if (webView != null) webView.setVisibility(View.GONE);
        LinearLayout error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setPadding(32, 48, 32, 32);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(HermesDesign.TEXT_PRIMARY);
        text.setTextSize(17);
        Button retry = new Button(this);
        retry.setText("다시 연결");
        retry.setOnClickListener(v -> {
            container.removeView(error);
            createWebView(initialUrl);
        });
        Button close = new Button(this);
        close.setText("네이티브 화면으로 돌아가기");
        close.setOnClickListener(v -> finish());
        error.addView(text);
        error.addView(retry);
        error.addView(close);
        container.addView(error, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();
        // Stops the certificate worker and interrupts a lookup that is still running.
        certificates.shutdownNow();
        super.onDestroy();
    }

    private final class SecureClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String target = request.getUrl().toString();
            // A main-frame navigation must be an exact trusted page, while a subframe load only
            // needs the trusted origin.
            boolean trusted = request.isForMainFrame()
                    ? HybridWebPolicy.isTrusted(target)
                    : HybridWebPolicy.isTrustedOrigin(target);
            if (trusted) return false;
            // Returning false above lets the WebView load the URL; blocked main-frame URLs go to
            // an external app, while blocked subframe loads are dropped without notice.
            if (request.isForMainFrame()) {
                try {
                    // 허용되지 않은 주소는 기기 브라우저로 엽니다.
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception e) {
                    showFailure("허용되지 않은 주소를 열 수 없습니다.");
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) showFailure("네트워크에 연결할 수 없습니다. 연결 상태를 확인해 주세요.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The connection is refused; this code never proceeds past a certificate error.
            handler.cancel();
            showFailure("서버 인증서를 확인할 수 없어 연결을 차단했습니다.");
        }

        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
            callback.backToSafety(true);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            runOnUiThread(() -> showFailure("웹 화면이 종료되었습니다. 안전하게 다시 연결할 수 있습니다."));
            // Returning true keeps the app alive after the renderer dies; the dead view stays
            // hidden until retry destroys and replaces it.
            return true;
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            String alias = getSharedPreferences("solbetix", MODE_PRIVATE)
                    .getString("certificate_alias", "");
            // An empty stored alias or any other host cancels the request at once.
            if (alias.isEmpty() || !"web.hermes.example".equalsIgnoreCase(request.getHost())) {
                request.cancel();
                return;
            }
            certificates.execute(() -> {
                try {
                    PrivateKey key = KeyChain.getPrivateKey(HybridWebActivity.this, alias);
                    X509Certificate[] chain = KeyChain.getCertificateChain(HybridWebActivity.this, alias);
                    runOnUiThread(() -> {
                        if (key == null || chain == null) request.cancel();
                        else request.proceed(key, chain);
                    });
                } catch (Exception e) {
                    // Any KeyChain failure, including an interruption from shutdownNow, cancels
                    // the request on the UI thread.
                    runOnUiThread(request::cancel);
                }
            });
        }
    }
}
