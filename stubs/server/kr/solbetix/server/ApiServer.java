// Stand-in for the Solbetix API server, which can't be had here: written from SolbetixClient's
// calls only, in memory, on 127.0.0.1. Every answer is computed from what earlier requests stored.
package kr.solbetix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private static final Path DOWNLOADS = Paths.get("stubs", "server", "downloads").toAbsolutePath();
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> stored = new HashMap<>();
    private int nextId;

    /** Port 0 takes a free one; see port(). */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Solbetix API stand-in on http://127.0.0.1:" + api.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the requests stored of one kind, e.g. "diagnostics" or "live_sessions", oldest first. */
    public synchronized List<JSONObject> stored(String kind) {
        return new ArrayList<>(records(kind).values());
    }

    private static final class NotFound extends Exception {
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            byte[] raw = x.getRequestBody().readAllBytes();
            if (path.startsWith("/downloads/")) {
                Path file = DOWNLOADS.resolve(path.substring(11)).normalize();
                if (!file.startsWith(DOWNLOADS) || !Files.isRegularFile(file)) throw new NotFound();
                send(x, 200, new JSONObject(Files.readString(file)));
                return;
            }
            if (path.equals("/v1/auth/login") && method.equals("POST")) {
                JSONObject login = login(body(raw));
                send(x, login == null ? 401 : 200, login == null ? "{\"detail\": \"invalid credentials\"}" : login);
                return;
            }
            String token = x.getRequestHeaders().getFirst("X-Solbetix-Token");
            String bearer = x.getRequestHeaders().getFirst("Authorization");
            if (token == null && bearer != null) token = bearer.replaceFirst("^Bearer ", "");
            String user = token == null ? null : tokens.get(token);
            if (user == null) {
                send(x, 401, new JSONObject().put("detail", "login required"));
                return;
            }
            if (path.equals("/v1/answer/stream") && method.equals("POST")) {
                stream(x, body(raw));
                return;
            }
            if (path.equals("/v1/auth/web-session") && method.equals("POST")) {
                String session = UUID.randomUUID().toString();
                create("web_sessions", new JSONObject().put("session", session).put("username", user));
                x.getResponseHeaders().add("Set-Cookie", "solbetix_session=" + session + "; Path=/; HttpOnly; Secure");
                send(x, 200, new JSONObject().put("ok", true));
                return;
            }
            send(x, 200, route(method, path, query, raw, x, user, token));
        } catch (NotFound e) {
            send(x, 404, "{\"detail\": \"not found\"}");
        } catch (Exception e) {
            send(x, 400, "{\"detail\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, byte[] raw,
                             HttpExchange x, String user, String token) throws Exception {
        String id;
        switch (method + " " + path) {
            case "GET /v1/auth/me":
                return new JSONObject().put("username", user);
            case "POST /v1/auth/logout":
                tokens.remove(token);
                return new JSONObject().put("ok", true);
            case "POST /v1/answer": {
                JSONObject request = body(raw);
                JSONArray sources = sources(request.optString("owner_id"), request.getString("query"),
                        request.optInt("limit", 6));
                return new JSONObject().put("query", request.getString("query"))
                        .put("mode", query.getOrDefault("response_mode", "standard"))
                        .put("answer", answer(request.getString("query"), sources)).put("sources", sources);
            }
            case "POST /v1/captures": {
                JSONObject capture = multipart(x, raw).put("status", "stored");
                if (!capture.has("captured_at")) capture.put("captured_at", Instant.now().toString());
                return create("captures", capture);
            }
            case "GET /v1/captures":
                return list("captures", query, "captured_at", Integer.parseInt(query.get("limit")));
            case "POST /v1/calendar/events":
                return create("events", body(raw));
            case "GET /v1/calendar/events":
                return list("events", query, "start_at", Integer.parseInt(query.get("limit")));
            case "GET /v1/calendars": {
                Map<String, JSONObject> calendars = new LinkedHashMap<>();
                for (JSONObject event : records("events").values()) {
                    String owner = event.optString("owner_id");
                    JSONObject calendar = calendars.computeIfAbsent(owner, o -> new JSONObject());
                    calendar.put("id", owner).put("owner_id", owner).put("events", calendar.optInt("events") + 1);
                }
                return new JSONObject().put("items", new JSONArray(calendars.values()));
            }
            case "POST /v1/device/diagnostics":
                return create("diagnostics", body(raw).put("username", user));
            case "POST /v1/voice/events":
                return create("voice_events", body(raw)).put("events", records("voice_events").size());
            case "POST /v1/voice/self-tests":
                return create("voice_self_tests", body(raw));
            case "POST /v1/research": {
                JSONObject request = body(raw);
                return create("research", request.put("status", "completed").put("sources",
                        sources(request.optString("owner_id"), request.getString("query"),
                                request.optInt("max_sources", 6))));
            }
            case "POST /v1/live/sessions":
                return create("live_sessions", body(raw).put("state", "recording")
                        .put("chunks", new JSONArray()).put("speakers", new JSONObject()));
            case "GET /v1/live/sessions": {
                List<JSONObject> sessions = stored("live_sessions");
                int limit = Math.min(sessions.size(), Integer.parseInt(query.get("limit")));
                return new JSONObject().put("items", new JSONArray(sessions.subList(sessions.size() - limit, sessions.size())));
            }
            default:
                break;
        }
        if ((id = id(path, "/v1/captures/", "")) != null && method.equals("GET")) return find("captures", id);
        if ((id = id(path, "/v1/research/", "")) != null && method.equals("GET")) return find("research", id);
        if ((id = id(path, "/v1/calendar/events/", "")) != null) {
            JSONObject event = find("events", id);
            if (method.equals("DELETE")) {
                records("events").remove(id);
                return new JSONObject().put("id", id).put("deleted", true);
            }
            if (method.equals("PATCH")) {
                JSONObject change = body(raw);
                for (String key : new String[]{"owner_id", "title", "location"}) {
                    if (change.has(key)) event.put(key, change.get(key));
                }
                return event;
            }
        }
        if ((id = id(path, "/v1/live/sessions/", "")) != null && method.equals("GET")) return find("live_sessions", id);
        if ((id = id(path, "/v1/live/sessions/", "/state")) != null && method.equals("PATCH")) {
            return find("live_sessions", id).put("state", body(raw).getString("state"));
        }
        if ((id = id(path, "/v1/live/sessions/", "/analysis")) != null && method.equals("GET")) {
            JSONObject session = find("live_sessions", id);
            JSONArray chunks = session.getJSONArray("chunks");
            long bytes = 0;
            JSONArray sequences = new JSONArray();
            for (int i = 0; i < chunks.length(); i++) {
                bytes += chunks.getJSONObject(i).getLong("size");
                sequences.put(chunks.getJSONObject(i).getInt("sequence"));
            }
            return new JSONObject().put("id", id).put("state", session.getString("state"))
                    .put("chunk_count", chunks.length()).put("bytes", bytes).put("sequences", sequences)
                    .put("speakers", session.getJSONObject("speakers"));
        }
        if ((id = id(path, "/v1/live/sessions/", "/speakers/rename")) != null && method.equals("POST")) {
            JSONObject session = find("live_sessions", id);
            JSONObject rename = body(raw);
            session.getJSONObject("speakers").put(rename.getString("current_label"), rename.getString("new_label"));
            return session;
        }
        if ((id = id(path, "/v1/live/sessions/", "/chunks")) != null && method.equals("POST")) {
            JSONObject session = find("live_sessions", id);
            JSONObject chunk = multipart(x, raw);
            chunk.put("sequence", Integer.parseInt(chunk.getString("sequence")));
            JSONArray chunks = session.getJSONArray("chunks");
            for (int i = chunks.length() - 1; i >= 0; i--) {
                // A chunk sent again with the same sequence replaces the earlier one.
                if (chunks.getJSONObject(i).getInt("sequence") == chunk.getInt("sequence")) chunks.remove(i);
            }
            chunks.put(chunk);
            return new JSONObject().put("session_id", id).put("sequence", chunk.getInt("sequence"))
                    .put("chunks", chunks.length());
        }
        if ((id = id(path, "/v1/live/sessions/", "/finish")) != null && method.equals("POST")) {
            JSONObject finish = body(raw);
            JSONObject session = find("live_sessions", id).put("state", "finished")
                    .put("ended_at", finish.getString("ended_at"));
            if (finish.has("title")) session.put("title", finish.getString("title"));
            return session;
        }
        throw new NotFound();
    }

    /** Null when the password does not match the name's. */
    private JSONObject login(JSONObject request) throws Exception {
        String username = request.optString("username");
        String password = request.optString("password");
        if (username.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("username and password required");
        // The first login of a name registers its password; later ones must match it.
        if (!passwords.computeIfAbsent(username, u -> password).equals(password)) return null;
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return new JSONObject().put("token", token).put("username", username)
                .put("client_kind", request.optString("client_kind"));
    }

    private void stream(HttpExchange x, JSONObject request) throws Exception {
        String question = request.optString("query").trim();
        x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            if (question.isEmpty()) {
                frame(out, "error", new JSONObject().put("detail", "query is empty"));
                return;
            }
            JSONArray sources = sources(request.optString("owner_id"), question, request.optInt("limit", 6));
            frame(out, "metadata", new JSONObject().put("query", question).put("sources", sources));
            // Split after each space so that the deltas joined give the answer back.
            for (String piece : answer(question, sources).split("(?<= )")) {
                frame(out, "delta", new JSONObject().put("text", piece));
            }
            frame(out, "done", new JSONObject().put("ok", true).put("source_count", sources.length()));
        }
    }

    private static void frame(OutputStream out, String event, JSONObject data) throws IOException {
        out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Captures and events of the owner whose text holds any word of the query. */
    private JSONArray sources(String owner, String question, int limit) throws Exception {
        List<String> words = new ArrayList<>();
        for (String word : question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        JSONArray sources = new JSONArray();
        for (String kind : new String[]{"captures", "events"}) {
            for (JSONObject item : records(kind).values()) {
                String text = (item.optString("title") + " " + item.optString("description") + " "
                        + item.optString("location") + " " + item.optString("place_name") + " "
                        + item.optString("file_name")).toLowerCase(Locale.ROOT);
                if (sources.length() < limit && item.optString("owner_id").equals(owner)
                        && words.stream().anyMatch(text::contains)) {
                    sources.put(new JSONObject().put("kind", kind).put("id", item.getString("id"))
                            .put("title", item.optString("title", item.optString("file_name"))));
                }
            }
        }
        return sources;
    }

    private static String answer(String question, JSONArray sources) throws Exception {
        if (sources.length() == 0) return "'" + question + "'와 관련된 자료를 찾지 못했습니다.";
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sources.length(); i++) titles.add(sources.getJSONObject(i).getString("title"));
        return "관련 자료 " + sources.length() + "건: " + String.join(", ", titles);
    }

    private Map<String, JSONObject> records(String kind) {
        return stored.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private JSONObject create(String kind, JSONObject record) throws Exception {
        String id = kind + "-" + (++nextId);
        records(kind).put(id, record.put("id", id));
        return record;
    }

    private JSONObject find(String kind, String id) throws NotFound {
        JSONObject record = records(kind).get(id);
        if (record == null) throw new NotFound();
        return record;
    }

    /** Filters by the date part of dateField and by title and place words, as the query gives them. */
    private JSONObject list(String kind, Map<String, String> query, String dateField, int limit) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : records(kind).values()) {
            String date = item.optString(dateField);
            date = date.length() >= 10 ? date.substring(0, 10) : date;
            if (items.length() < limit
                    && date.compareTo(query.getOrDefault("date_from", "")) >= 0
                    && date.compareTo(query.getOrDefault("date_to", "9999")) <= 0
                    && contains(item.optString("title"), query.get("title"))
                    && contains(item.optString("place_name"), query.get("place"))) {
                items.put(item);
            }
        }
        return new JSONObject().put("items", items).put("count", items.length());
    }

    private static boolean contains(String value, String filter) {
        return filter == null || value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /** The id between prefix and suffix, or null when the path has another shape. */
    private static String id(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) return null;
        String id = path.substring(prefix.length(), path.length() - suffix.length());
        return id.isEmpty() || id.contains("/") ? null : id;
    }

    private static JSONObject body(byte[] raw) throws Exception {
        return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    /** Text parts become fields; the file part gives file_name, mime and size. */
    private static JSONObject multipart(HttpExchange x, byte[] raw) throws Exception {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JSONObject fields = new JSONObject();
        // ISO-8859-1 keeps every byte as one char, so file sizes and UTF-8 text survive the split.
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            Matcher mime = Pattern.compile("Content-Type: (\\S+)").matcher(part.substring(0, split));
            if (file.find()) {
                fields.put("file_name", file.group(1)).put("size", value.length())
                        .put("mime", mime.find() ? mime.group(1) : "application/octet-stream");
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange x, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
