/*
 * Builds a JSON snapshot of app, device, network and recording state and posts it to the server,
 * reporting the result through an optional callback. Login and token are checked on the caller's
 * thread, and the payload is built there too. A failure at any of these steps calls the callback
 * and returns before any network work starts. Only the upload, and saving the success message to
 * preferences, run on a new background thread, so the callback can fire on either thread.
 */
package kr.solbetix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import java.time.Instant;
import java.util.function.BiConsumer;

import org.json.JSONObject;

final class DeviceDiagnosticReporter {
    private DeviceDiagnosticReporter() {}

    /**
     * The completion may be null. When present it is called exactly once with a success flag and a
     * user-facing message.
     */
    static void report(Context source, BiConsumer<Boolean, String> completion) {
        // Captures the application context, so the background thread holds no reference to the
        // caller's context.
        final Context context = source.getApplicationContext();
        final SharedPreferences preferences = context.getSharedPreferences("solbetix", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("authenticated", false) || SecureTokenStore.get(context).isEmpty()) {
            if (completion != null) completion.accept(false, "로그인 후 진단을 전송할 수 있습니다.");
            return;
        }
        // Computed once and used both in the payload and in the success message.
        final String networkClass = network(context);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            version = null;
        }
        if (version == null || version.isEmpty()) version = "unknown";
        final JSONObject diagnostic = new JSONObject();
        try {
            // device_model is trimmed, so an empty manufacturer or model leaves no stray space.
            // pending_segments is the number of entries in PendingLiveSegmentStore.
            // certificate_present is true for any non-empty stored alias.
            diagnostic.put("app_version", version)
                    .put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("android_sdk", Build.VERSION.SDK_INT)
                    .put("network", networkClass)
                    .put("recording_active", preferences.getBoolean("recording_active", false))
                    .put("recording_paused", preferences.getBoolean("recording_paused", false))
                    .put("segment_active", preferences.getBoolean("recording_segment_active", false))
                    .put("pending_segments", PendingLiveSegmentStore.all(context).size())
                    .put("certificate_present", !preferences.getString("certificate_alias", "").isEmpty())
                    .put("wake_enabled", preferences.getBoolean("wake_enabled", false))
                    .put("wake_service_running", preferences.getBoolean("wake_service_running", false))
                    .put("battery_optimization_ignored", batteryOptimizationIgnored(context))
                    .put("client_time", Instant.now().toString());
        } catch (Exception error) {
            // Any exception while building the payload ends the call here, before a thread is
            // started.
            if (completion != null) completion.accept(false, "진단 생성 실패");
            return;
        }
        new Thread(() -> {
            try {
                // The base URL and token are read again on the worker. The default host is used
                // when no base is stored.
                String base = preferences.getString("base", "https://api.service.example");
                JSONObject response = new SolbetixClient(context, base, SecureTokenStore.get(context))
                        .deviceDiagnostic(diagnostic);
                // For example, network "wifi" and id "42" give "진단 전송 완료 · wifi · ID 42".
                // optString yields "" when the reply has no id.
                String message = "진단 전송 완료 · " + networkClass + " · ID "
                        + response.optString("id");
                // Keeps the last success message in preferences. apply writes it asynchronously.
                preferences.edit().putString("last_device_diagnostic", message).apply();
                if (completion != null) completion.accept(true, message);
            } catch (Exception error) {
                // For HTTP failures the message carries the status code and body built by
                // SolbetixClient.
                if (completion != null) completion.accept(
                        false, "진단 전송 실패: " + error.getMessage());
            }
        }, "solbetix-device-diagnostic").start();
    }

    /**
     * Checks transports in a fixed order, so a network with several transports reports the first
     * match. For example, a VPN over cellular reports "vpn". Returns "offline" when there is no
     * active network or no capabilities.
     */
    static String network(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        if (network == null) return "offline";
        NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        if (caps == null) return "offline";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    /**
     * Returns false when the PowerManager service is unavailable.
     */
    static boolean batteryOptimizationIgnored(Context context) {
        PowerManager manager = context.getSystemService(PowerManager.class);
        return manager != null
                && manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
