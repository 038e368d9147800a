/*
 * Gives pages in a WebView a native message channel that answers JSON requests only from the main
 * frame of the single trusted origin. install registers the listener on one WebView. handle then
 * checks the sender, validates the request envelope and dispatches on its type field. Every answer
 * is an envelope built by success or error that echoes the request id. Recording state is read
 * from shared preferences written elsewhere in the app.
 */
package kr.solbetix.mobile.webbridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import kr.solbetix.mobile.MainActivity;

import org.json.JSONObject;

public final class HybridBridge {
    /**
     * Every request must carry exactly this version, and every reply echoes it.
     */
    static final int VERSION = 1;
    static final String OBJECT_NAME = "HermesNative";

    private HybridBridge() {
    }

    /**
     * Returns false without registering when the WebView lacks web message listener support; the
     * origin set passed here limits which pages get the injected object at all.
     */
    static boolean install(WebView webView, Context context) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
        WebViewCompat.addWebMessageListener(
                webView,
                OBJECT_NAME,
                Collections.singleton(HybridWebPolicy.TRUSTED_ORIGIN),
                (view, message, sourceOrigin, isMainFrame, reply) -> handle(context, message, sourceOrigin, isMainFrame, reply)
        );
        return true;
    }

    private static void handle(
            Context context, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy reply
    ) {
        // Placeholder so replies sent before the request is parsed still carry an id field.
        String id = "unknown";
        try {
            // A second check on top of the listener's origin rule: subframes, a missing origin or
            // any other origin string are refused before the data is parsed.
            if (!isMainFrame || sourceOrigin == null
                    || !HybridWebPolicy.TRUSTED_ORIGIN.equals(sourceOrigin.toString())) {
                reply.postMessage(error(id, "origin_denied", "신뢰하지 않는 문서의 요청입니다.").toString());
                return;
            }
            JSONObject request = new JSONObject(message.getData());
            // From here on, id is whatever the request sent, so later error replies echo it even
            // when it is empty or too long.
            id = request.optString("id", "");
            // A valid envelope needs an id of 1 to 100 characters, version exactly 1 and an object
            // payload; a missing version reads as -1 and is rejected.
            if (id.isEmpty() || id.length() > 100 || request.optInt("version", -1) != VERSION
                    || !(request.opt("payload") instanceof JSONObject)) {
                reply.postMessage(error(id, "invalid_request", "브리지 요청 형식이 올바르지 않습니다.").toString());
                return;
            }
            String type = request.optString("type", "");
            JSONObject payload = new JSONObject();
            if ("capabilities.get".equals(type)) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                payload.put("bridgeVersion", VERSION)
                        .put("nativeRecording", true)
                        .put("recordingState", true)
                        .put("location", false)
                        .put("audioPlayback", false)
                        .put("appVersion", packageInfo.versionName)
                        .put("appVersionCode", Build.VERSION.SDK_INT >= 28
                                ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            } else if ("recording.state.get".equals(type)) {
                payload = recordingState(context);
            } else if ("recording.open".equals(type)) {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it
                // the extra, instead of stacking a new instance.
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_OPEN_RECORDING, true));
                payload.put("opened", true);
            } else {
                reply.postMessage(error(id, "unsupported_command", "지원하지 않는 브리지 명령입니다.").toString());
                return;
            }
            reply.postMessage(success(id, payload).toString());
        } catch (Exception e) {
            // Malformed JSON, JSON write errors and a failed package lookup all end in the same
            // invalid_request reply, carrying the last id that was read.
            reply.postMessage(error(id, "invalid_request", "브리지 요청을 처리할 수 없습니다.").toString());
        }
    }

    static JSONObject success(String id, JSONObject payload) throws Exception {
        return new JSONObject().put("id", id).put("version", VERSION)
                .put("ok", true).put("payload", payload);
    }

    /**
     * Reads the recording flags from the shared "solbetix" file; a negative stored sequence reports
     * as 0, pendingSegments counts every entry in the segments file, and startedAt is empty when
     * unset.
     */
    public static JSONObject recordingState(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("solbetix", Context.MODE_PRIVATE);
        return new JSONObject()
                .put("active", preferences.getBoolean("recording_active", false))
                .put("paused", preferences.getBoolean("recording_paused", false))
                .put("segmentActive", preferences.getBoolean("recording_segment_active", false))
                .put("sequence", Math.max(0, preferences.getInt("recording_sequence", 0)))
                .put("pendingSegments", context
                        .getSharedPreferences("solbetix-live-segments", Context.MODE_PRIVATE).getAll().size())
                .put("startedAt", preferences.getString("recording_at", ""));
    }

    /**
     * Never throws: if building the envelope fails it returns an empty object, so callers can post
     * its text unconditionally.
     */
    static JSONObject error(String id, String code, String message) {
        try {
            return new JSONObject().put("id", id).put("version", VERSION).put("ok", false)
                    .put("error", new JSONObject().put("code", code).put("message", message));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
