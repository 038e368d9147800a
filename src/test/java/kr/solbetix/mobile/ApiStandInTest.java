package kr.solbetix.mobile;

import android.content.Context;

import java.net.URL;

import kr.solbetix.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the API stand-in on a free loopback port and points the "base" preference at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiStandInTest {
    final Context context = RuntimeEnvironment.getApplication();
    ApiServer server;

    @Before
    public void startServer() throws Exception {
        try {
            // Android's own HTTP stack, as on a device: the JDK's refuses PATCH.
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // Set once per JVM by an earlier test.
        }
        server = new ApiServer(0);
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putString("base", base()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String base() {
        return "http://127.0.0.1:" + server.port();
    }

    /** Logs in on the stand-in and keeps the token where SecureTokenStore reads it. */
    String login() throws Exception {
        String token = new SolbetixClient(context, base(), "").authLogin("mina", "secret").getString("token");
        context.getSharedPreferences("solbetix-secure", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit();
        return token;
    }
}
