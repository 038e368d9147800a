package kr.solbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DeviceDiagnosticReporterTest extends ApiStandInTest {
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

    private void transports(int... types) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int type : types) shadowOf(capabilities).addTransportType(type);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private String report(boolean expected) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        DeviceDiagnosticReporter.report(context, (ok, message) ->
                done.complete(ok == expected ? message : "unexpected " + ok + ": " + message));
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void loggedInReportReachesTheServerWithItsNetworkClass() throws Exception {
        login();
        transports(NetworkCapabilities.TRANSPORT_WIFI);
        String message = report(true);
        JSONObject stored = server.stored("diagnostics").get(0);
        assertEquals("진단 전송 완료 · wifi · ID " + stored.getString("id"), message);
        assertEquals("wifi", stored.getString("network"));
        assertEquals("1.0", stored.getString("app_version"));
        assertEquals(35, stored.getInt("android_sdk"));
        assertEquals(message, context.getSharedPreferences("solbetix", Context.MODE_PRIVATE)
                .getString("last_device_diagnostic", ""));
    }

    @Test
    public void notLoggedInOrRefusedTokenFails() throws Exception {
        assertEquals("로그인 후 진단을 전송할 수 있습니다.", report(false));
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit();
        assertEquals("로그인 후 진단을 전송할 수 있습니다.", report(false));
        assertTrue(server.stored("diagnostics").isEmpty());
        context.getSharedPreferences("solbetix-secure", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        assertTrue(report(false).startsWith("진단 전송 실패: HTTP 401: "));
        assertFalse(context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).contains("last_device_diagnostic"));
    }

    @Test
    public void networkClassPrefersVpnThenCellularThenWifi() {
        transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN);
        assertEquals("vpn", DeviceDiagnosticReporter.network(context));
        transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("cellular", DeviceDiagnosticReporter.network(context));
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertEquals("offline", DeviceDiagnosticReporter.network(context));
    }
}
