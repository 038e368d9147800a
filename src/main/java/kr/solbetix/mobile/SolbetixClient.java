/*
 * Wraps the server's HTTP API for the app: each method builds a path and an optional JSON or
 * multipart body and returns the reply as JSON. Every request goes through open, which joins the
 * path to the base URL. When an alias is stored, open also attaches a client certificate from
 * KeyChain, and it sets timeouts and the token header. json writes a JSON body, and response reads
 * the status and body, throwing IOException for codes 400 and above. The streaming answer, the
 * uploads, voice events and the web session drive the connection themselves but still use open.
 * The base URL, token and certificate alias are fixed at construction.
 */
package kr.solbetix.mobile;

import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.json.JSONObject;

final class SolbetixClient {
    private final Context context;
    private final String base;
    private final String token;
    private final String certificateAlias;

    SolbetixClient(Context context, String base, String token) {
        this.context = context.getApplicationContext();
        this.base = base.replaceAll("/+$", "");
        this.token = token;
        certificateAlias = context.getSharedPreferences(
                "solbetix", Context.MODE_PRIVATE
        ).getString("certificate_alias", "");
    }

    JSONObject answer(String owner, String question) throws Exception {
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("query", question)
                .put("limit", 6);
        // answer, realtimeAnswer and realtimeAnswerStream send the same body with a fixed limit of
        // 6. Only the path or query mode differs.
        return json("POST", "/v1/answer", body);
    }

    JSONObject realtimeAnswer(String owner, String question) throws Exception {
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("query", question)
                .put("limit", 6);
        return json("POST", "/v1/answer?response_mode=realtime", body);
    }

    /**
     * Posts the question, then reads the event stream line by line and passes each frame to the
     * listener. The method returns normally only after a done frame with ok true. Any exception
     * thrown by the listener propagates and ends the stream.
     */
    void realtimeAnswerStream(String owner, String question, AnswerStreamListener listener)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("query", question)
                .put("limit", 6);
        HttpURLConnection c = open("POST", "/v1/answer/stream");
        // These override the 15 s and 190 s defaults set in open. The read timeout limits the wait
        // for each read, not the whole stream.
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "text/event-stream");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // read returns "" when there is no error stream, so the message may end after the colon.
        if (code >= 400) {
            throw new IOException("HTTP " + code + ": " + read(c.getErrorStream()));
        }
        AnswerStreamProtocol protocol = new AnswerStreamProtocol();
        boolean completed = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                c.getInputStream(), StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) {
                AnswerStreamProtocol.Frame frame = protocol.accept(line);
                if (frame == null) continue;
                // Each data line is parsed as its own JSON object. A data line that is not JSON
                // throws and ends the stream.
                JSONObject payload = new JSONObject(frame.data);
                if ("metadata".equals(frame.event)) {
                    listener.onMetadata(payload);
                } else if ("delta".equals(frame.event)) {
                    listener.onDelta(payload.optString("text", ""));
                } else if ("done".equals(frame.event)) {
                    listener.onDone(payload);
                    // Follows the ok flag of the latest done frame, so a later done frame with ok
                    // false clears it.
                    completed = payload.optBoolean("ok", false);
                } else if ("error".equals(frame.event)) {
                    // An error frame aborts with the server's detail, and the finally block still
                    // disconnects. Frames with any other event name are ignored.
                    throw new IOException(payload.optString("detail", "answer stream failed"));
                }
            }
        } finally {
            c.disconnect();
        }
        // A stream that closes without a successful done frame throws, even if deltas were already
        // delivered.
        if (!completed) throw new IOException("answer stream ended before completion");
    }

    /**
     * Callbacks run on the thread that called realtimeAnswerStream, in the order the server sends
     * frames.
     */
    interface AnswerStreamListener {
        void onMetadata(JSONObject payload) throws Exception;
        void onDelta(String text) throws Exception;
        void onDone(JSONObject payload) throws Exception;
    }

    JSONObject capture(String owner, File file, String mime, String visibility) throws Exception {
        return capture(owner, file, mime, visibility, null, null, null, null, null);
    }

    JSONObject capture(String owner, File file, String mime, String visibility,
                       String title, String place, Double latitude, Double longitude,
                       String capturedAt) throws Exception {
        // The boundary is derived from the current time in milliseconds.
        String boundary = "----Solbetix" + System.currentTimeMillis();
        HttpURLConnection c = open("POST", "/v1/captures");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            field(out, boundary, "owner_id", owner);
            field(out, boundary, "visibility", visibility);
            field(out, boundary, "source_device", "solbetix-android");
            // Title and place are omitted when null or empty. Coordinates are sent only when both
            // are present.
            if (title != null && !title.isEmpty()) field(out, boundary, "title", title);
            if (place != null && !place.isEmpty()) field(out, boundary, "place_name", place);
            if (latitude != null && longitude != null) {
                field(out, boundary, "latitude", latitude.toString());
                field(out, boundary, "longitude", longitude.toString());
            }
            // Only null is skipped here, so an empty capturedAt is still sent.
            if (capturedAt != null) field(out, boundary, "captured_at", capturedAt);
            out.writeBytes("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\n");
            out.writeBytes("Content-Type: " + mime + "\r\n\r\n");
            // The file is streamed in 64 KiB chunks rather than loaded whole.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
            }
            // The closing boundary ends with "--". Leaving the try closes the output before
            // response reads the reply.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        return response(c);
    }

    JSONObject captureStatus(String id) throws Exception {
        // Uri.encode keeps an id containing "/" or spaces inside one path segment.
        return json("GET", "/v1/captures/" + Uri.encode(id), null);
    }

    JSONObject captures(String dateFrom, String dateTo, String title, String place) throws Exception {
        // Fixed limit of 100. query appends each filter only when it is non-empty, encoded with
        // URLEncoder. For example, title "a b" adds "&title=a+b".
        StringBuilder q = new StringBuilder("/v1/captures?limit=100");
        query(q, "date_from", dateFrom);
        query(q, "date_to", dateTo);
        query(q, "title", title);
        query(q, "place", place);
        return json("GET", q.toString(), null);
    }

    JSONObject createEvent(String owner, String title, String description,
                           String location, String startAt, String endAt,
                           boolean allDay) throws Exception {
        // The timezone is the device's default zone ID.
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("title", title)
                .put("start_at", startAt)
                .put("end_at", endAt)
                .put("all_day", allDay)
                .put("timezone", TimeZone.getDefault().getID());
        // Description and location are omitted when null or empty.
        if (description != null && !description.isEmpty()) body.put("description", description);
        if (location != null && !location.isEmpty()) body.put("location", location);
        return json("POST", "/v1/calendar/events", body);
    }

    JSONObject events(String dateFrom, String dateTo) throws Exception {
        StringBuilder q = new StringBuilder("/v1/calendar/events?limit=500");
        query(q, "date_from", dateFrom);
        query(q, "date_to", dateTo);
        return json("GET", q.toString(), null);
    }

    JSONObject calendars() throws Exception {
        return json("GET", "/v1/calendars", null);
    }

    JSONObject authLogin(String username, String password) throws Exception {
        return json("POST", "/v1/auth/login", new JSONObject()
                .put("username", username)
                .put("password", password)
                .put("client_kind", "native"));
    }

    JSONObject authMe() throws Exception {
        return json("GET", "/v1/auth/me", null);
    }

    JSONObject authLogout() throws Exception {
        // Sends an empty JSON object, so the request still carries a body and a Content-Type.
        return json("POST", "/v1/auth/logout", new JSONObject());
    }

    JSONObject deviceDiagnostic(JSONObject diagnostic) throws Exception {
        return json("POST", "/v1/device/diagnostics", diagnostic);
    }

    JSONObject voiceEvent(JSONObject event) throws Exception {
        HttpURLConnection c = open("POST", "/v1/voice/events");
        // These shorter timeouts replace the defaults set in open.
        c.setConnectTimeout(5_000);
        c.setReadTimeout(8_000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(event.toString().getBytes(StandardCharsets.UTF_8));
        }
        return response(c);
    }

    JSONObject voiceSelfTest(JSONObject result) throws Exception {
        return json("POST", "/v1/voice/self-tests", result);
    }

    JSONObject androidRelease() throws Exception {
        return json("GET", "/downloads/solbetix-android-latest.json", null);
    }

    /**
     * The empty POST must succeed, and the last Set-Cookie header must start with solbetix_session=.
     * The raw header value is returned, attributes included.
     */
    String createWebSessionCookie() throws Exception {
        HttpURLConnection c = open("POST", "/v1/auth/web-session");
        c.setDoOutput(true);
        // A fixed length of 0 sends an empty body with Content-Length 0. Opening and closing the
        // output stream below is what sends it.
        c.setFixedLengthStreamingMode(0);
        c.getOutputStream().close();
        int code = c.getResponseCode();
        // The body is read in both cases, so an error message includes it.
        String body = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
        if (code >= 400) throw new IOException("HTTP " + code + ": " + body);
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie == null || !cookie.startsWith("solbetix_session=")) {
            throw new IOException("웹 세션 쿠키를 받지 못했습니다.");
        }
        return cookie;
    }

    JSONObject research(String owner, String query, String visibility,
                        int maxSources) throws Exception {
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("query", query)
                .put("visibility", visibility)
                .put("max_sources", maxSources);
        return json("POST", "/v1/research", body);
    }

    JSONObject researchStatus(String id) throws Exception {
        return json("GET", "/v1/research/" + Uri.encode(id), null);
    }

    JSONObject liveStart(String owner, String visibility, String startedAt) throws Exception {
        return json("POST", "/v1/live/sessions", new JSONObject()
                .put("owner_id", owner)
                .put("visibility", visibility)
                .put("source_device", "solbetix-android")
                .put("started_at", startedAt));
    }

    JSONObject liveState(String id, String state) throws Exception {
        // Only the state value is sent. The session is identified by the encoded id in the path.
        return json("PATCH", "/v1/live/sessions/" + Uri.encode(id) + "/state",
                new JSONObject().put("state", state));
    }

    JSONObject liveStatus(String id) throws Exception {
        return json("GET", "/v1/live/sessions/" + Uri.encode(id), null);
    }

    JSONObject liveSessions() throws Exception {
        return json("GET", "/v1/live/sessions?limit=30", null);
    }

    JSONObject liveAnalysis(String id) throws Exception {
        return json("GET", "/v1/live/sessions/" + Uri.encode(id) + "/analysis", null);
    }

    JSONObject renameSpeaker(String id, String current, String next) throws Exception {
        return json("POST", "/v1/live/sessions/" + Uri.encode(id) + "/speakers/rename",
                new JSONObject().put("current_label", current).put("new_label", next));
    }

    JSONObject liveFinish(String id, String endedAt, String title) throws Exception {
        JSONObject body = new JSONObject().put("ended_at", endedAt);
        // The title is sent only when non-empty.
        if (title != null && !title.isEmpty()) body.put("title", title);
        return json("POST", "/v1/live/sessions/" + Uri.encode(id) + "/finish", body);
    }

    /**
     * Uploads one recorded chunk as multipart form data with its sequence and times. The file part
     * is always labelled audio/mp4.
     */
    JSONObject liveChunk(String id, File file, int sequence,
                         String startedAt, String endedAt) throws Exception {
        String boundary = "----SolbetixLive" + System.currentTimeMillis();
        HttpURLConnection c = open("POST", "/v1/live/sessions/" + Uri.encode(id) + "/chunks");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            field(out, boundary, "sequence", Integer.toString(sequence));
            field(out, boundary, "started_at", startedAt);
            field(out, boundary, "ended_at", endedAt);
            out.writeBytes("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\n"
                    + "Content-Type: audio/mp4\r\n\r\n");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
            }
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        return response(c);
    }

    JSONObject deleteEvent(String id) throws Exception {
        return json("DELETE", "/v1/calendar/events/" + Uri.encode(id), null);
    }

    JSONObject updateEvent(String id, String owner, String title, String location) throws Exception {
        JSONObject body = new JSONObject()
                .put("owner_id", owner)
                .put("title", title);
        // Only null is omitted here, so an empty location is still sent.
        if (location != null) body.put("location", location);
        return json("PATCH", "/v1/calendar/events/" + Uri.encode(id), body);
    }

    /**
     * With a null body no output is opened and no Content-Type is set.
     */
    private JSONObject json(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = open(method, path);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return response(c);
    }

    private HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (c instanceof HttpsURLConnection && !certificateAlias.isEmpty()) {
            // KeyChain lookups block, so open must run off the main thread when an alias is
            // stored.
            PrivateKey key = KeyChain.getPrivateKey(context, certificateAlias);
            X509Certificate[] chain = KeyChain.getCertificateChain(context, certificateAlias);
            if (key == null || chain == null || chain.length == 0) {
                throw new IOException("등록된 기기 인증서를 사용할 수 없습니다.");
            }
            SSLContext ssl = SSLContext.getInstance("TLS");
            // A null trust-manager array keeps the platform's default server trust. Only the
            // client key source is replaced.
            ssl.init(new KeyManager[]{
                    new DeviceKeyManager(certificateAlias, key, chain)
            }, null, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
        }
        c.setRequestMethod(method);
        c.setConnectTimeout(15_000);
        // The default read timeout is 190 s. The streaming and voice requests lower it after
        // calling open.
        c.setReadTimeout(190_000);
        // An empty token sends no credentials. The Bearer header is only used when the base starts
        // with the default host; any other base gets X-Solbetix-Token.
        if (!token.isEmpty()) {
            if (base.startsWith("https://api.service.example")) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            } else {
                c.setRequestProperty("X-Solbetix-Token", token);
            }
        }
        // setRequestProperty replaces this header, which is how the streaming request asks for
        // text/event-stream instead.
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    /**
     * A successful reply must be a single JSON object. An empty or non-object body makes the
     * JSONObject constructor throw.
     */
    private JSONObject response(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
        if (code >= 400) throw new IOException("HTTP " + code + ": " + text);
        return new JSONObject(text);
    }

    /**
     * Returns "" for a null stream. Otherwise it reads to the end and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Writes one multipart text part. The value must be non-null and is encoded as UTF-8.
     */
    private static void field(DataOutputStream out, String boundary,
                              String name, String value) throws Exception {
        out.writeBytes("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private static void query(StringBuilder q, String name, String value) throws Exception {
        if (value != null && !value.isEmpty()) {
            q.append('&').append(name).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * Always offers the one stored alias, whatever key type or issuers the server asks for. The
     * key and chain are returned only for that alias. No server-side alias is offered.
     */
    private static final class DeviceKeyManager implements X509KeyManager {
        private final String alias;
        private final PrivateKey key;
        private final X509Certificate[] chain;

        DeviceKeyManager(String alias, PrivateKey key, X509Certificate[] chain) {
            this.alias = alias;
            this.key = key;
            this.chain = chain;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket s) {
            return alias;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public X509Certificate[] getCertificateChain(String requested) {
            return alias.equals(requested) ? chain : null;
        }

        @Override
        public PrivateKey getPrivateKey(String requested) {
            return alias.equals(requested) ? key : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
            return null;
        }
    }
}
