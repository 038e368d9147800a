package kr.solbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SolbetixClientTest extends ApiStandInTest {
    private SolbetixClient client;

    @Before
    public void logIn() throws Exception {
        client = new SolbetixClient(context, base(), login());
    }

    private static void assertFails(String start, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected " + start);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(start));
        }
    }

    private File file(String name, String text) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void askAnswersFromStoredCapturesInAllThreeForms() throws Exception {
        client.capture("mina", file("memo.jpg", "jpeg"), "image/jpeg", "private",
                "예산 회의", "본사", 37.5, 127.0, "2026-12-01T09:00:00Z");
        JSONObject answer = client.answer("mina", "예산 얼마?");
        assertEquals("관련 자료 1건: 예산 회의", answer.getString("answer"));
        assertEquals("realtime", client.realtimeAnswer("mina", "예산").getString("mode"));

        List<String> seen = new ArrayList<>();
        StringBuilder deltas = new StringBuilder();
        client.realtimeAnswerStream("mina", "예산 얼마?", new SolbetixClient.AnswerStreamListener() {
            @Override public void onMetadata(JSONObject payload) { seen.add("metadata"); }
            @Override public void onDelta(String text) { deltas.append(text); }
            @Override public void onDone(JSONObject payload) throws Exception {
                seen.add("done " + payload.getBoolean("ok"));
            }
        });
        assertEquals(answer.getString("answer"), deltas.toString());
        assertEquals(List.of("metadata", "done true"), seen);

        SolbetixClient.AnswerStreamListener ignore = new SolbetixClient.AnswerStreamListener() {
            @Override public void onMetadata(JSONObject payload) { }
            @Override public void onDelta(String text) { }
            @Override public void onDone(JSONObject payload) { }
        };
        assertFails("query is empty", () -> { client.realtimeAnswerStream("mina", " ", ignore); return null; });
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", x -> {
            byte[] body = "event: delta\ndata: {\"text\":\"반\"}\n\n".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        cut.start();
        try {
            SolbetixClient cutClient = new SolbetixClient(context, "http://127.0.0.1:" + cut.getAddress().getPort(), "t");
            assertFails("answer stream ended before completion",
                    () -> { cutClient.realtimeAnswerStream("mina", "예산", ignore); return null; });
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void capturesUploadInBothFormsAndListByFilters() throws Exception {
        JSONObject plain = client.capture("mina", file("a.txt", "hello"), "text/plain", "private");
        assertEquals("stored", client.captureStatus(plain.getString("id")).getString("status"));
        assertFalse(plain.has("title"));
        JSONObject full = client.capture("mina", file("b.txt", "hi"), "text/plain", "team",
                "강남 점심", "강남역", 37.49, 127.02, "2026-11-02T12:00:00Z");
        assertEquals("강남역", full.getString("place_name"));
        assertEquals("37.49", full.getString("latitude"));
        assertEquals(2, full.getInt("size"));
        assertEquals(2, client.captures(null, null, null, null).getInt("count"));
        JSONArray found = client.captures("2026-11-01", "2026-11-30", "점심", "강남").getJSONArray("items");
        assertEquals(1, found.length());
        assertEquals(full.getString("id"), found.getJSONObject(0).getString("id"));
        assertEquals(0, client.captures("2026-12-01", null, "점심", null).getInt("count"));
        assertFails("HTTP 404", () -> client.captureStatus("captures-999"));
    }

    @Test
    public void calendarEventsAreCreatedListedUpdatedAndDeleted() throws Exception {
        JSONObject first = client.createEvent("mina", "치과", "정기 검진", "서초",
                "2026-12-20T10:00:00Z", "2026-12-20T11:00:00Z", false);
        client.createEvent("mina", "출장", "", "", "2027-01-05T00:00:00Z", "2027-01-06T00:00:00Z", true);
        JSONArray december = client.events("2026-12-01", "2026-12-31").getJSONArray("items");
        assertEquals(1, december.length());
        assertEquals("치과", december.getJSONObject(0).getString("title"));
        JSONObject updated = client.updateEvent(first.getString("id"), "mina", "치과 예약", "");
        assertEquals("치과 예약", updated.getString("title"));
        assertEquals("", updated.getString("location"));
        assertEquals(2, client.calendars().getJSONArray("items").getJSONObject(0).getInt("events"));
        assertTrue(client.deleteEvent(first.getString("id")).getBoolean("deleted"));
        assertEquals(0, client.events("2026-12-01", "2026-12-31").getInt("count"));
        assertFails("HTTP 404", () -> client.deleteEvent(first.getString("id")));
    }

    @Test
    public void authVoiceReleaseAndResearch() throws Exception {
        assertEquals("mina", client.authMe().getString("username"));
        assertTrue(client.createWebSessionCookie().startsWith("solbetix_session="));
        assertEquals(1, client.voiceEvent(new JSONObject().put("kind", "wake")).getInt("events"));
        assertTrue(client.voiceSelfTest(new JSONObject().put("passed", true)).getBoolean("passed"));
        assertEquals(1, client.androidRelease().getInt("version_code"));
        client.capture("mina", file("c.txt", "x"), "text/plain", "private", "예산 초안", null, null, null, null);
        JSONObject research = client.research("mina", "예산", "private", 3);
        JSONObject status = client.researchStatus(research.getString("id"));
        assertEquals(1, status.getJSONArray("sources").length());
        assertFails("HTTP 404", () -> client.researchStatus("research-999"));

        assertTrue(client.authLogout().getBoolean("ok"));
        assertFails("HTTP 401: ", client::authMe);
        assertFails("HTTP 401: ", () -> new SolbetixClient(context, base(), "").calendars());
    }

    @Test
    public void liveSessionRunsFromStartToFinish() throws Exception {
        String id = client.liveStart("mina", "private", "2026-12-16T09:00:00Z").getString("id");
        assertEquals("paused", client.liveState(id, "paused").getString("state"));
        assertEquals(2, client.liveChunk(id, file("seg-2.m4a", "abcd"), 2,
                "2026-12-16T09:01:00Z", "2026-12-16T09:02:00Z").getInt("sequence"));
        client.liveChunk(id, file("seg-3.m4a", "ef"), 3, "2026-12-16T09:02:00Z", "2026-12-16T09:03:00Z");
        client.renameSpeaker(id, "SPEAKER_1", "민아");
        JSONObject analysis = client.liveAnalysis(id);
        assertEquals(2, analysis.getInt("chunk_count"));
        assertEquals(6, analysis.getLong("bytes"));
        assertEquals("민아", analysis.getJSONObject("speakers").getString("SPEAKER_1"));
        assertEquals("paused", client.liveStatus(id).getString("state"));
        assertEquals(id, client.liveSessions().getJSONArray("items").getJSONObject(0).getString("id"));
        JSONObject finished = client.liveFinish(id, "2026-12-16T09:30:00Z", "주간 회의");
        assertEquals("finished", finished.getString("state"));
        assertEquals("주간 회의", finished.getString("title"));
        String other = client.liveStart("mina", "private", "2026-12-16T10:00:00Z").getString("id");
        assertFalse(client.liveFinish(other, "2026-12-16T10:30:00Z", "").has("title"));
        assertFails("HTTP 404", () -> client.liveStatus("live_sessions-999"));
    }
}
