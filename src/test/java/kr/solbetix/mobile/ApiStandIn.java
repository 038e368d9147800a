package kr.solbetix.mobile;

import android.content.Context;

import java.net.URL;

import kr.solbetix.server.ApiServer;

/** Starts the API stand-in on a free loopback port and points the "base" preference at it. */
final class ApiStandIn {
    private ApiStandIn() {}

    static ApiServer start(Context context) throws Exception {
        try {
            // Android's own HTTP stack, as on a device: the JDK's refuses PATCH.
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // Set once per JVM by an earlier test.
        }
        ApiServer server = new ApiServer(0);
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit()
                .putString("base", base(server)).commit();
        return server;
    }

    static String base(ApiServer server) {
        return "http://127.0.0.1:" + server.port();
    }

    /** Logs in on the stand-in and keeps the token where SecureTokenStore reads it. */
    static String login(Context context, ApiServer server) throws Exception {
        String token = new SolbetixClient(context, base(server), "").authLogin("mina", "secret").getString("token");
        context.getSharedPreferences("solbetix-secure", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit();
        return token;
    }
}
