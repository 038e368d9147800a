/*
 * Reads server-sent-event lines one at a time. An "event: " line only sets the current event name.
 * Each later "data: " line becomes a Frame with that name and the raw data. Data lines that come
 * before any event are dropped.
 */
package kr.solbetix.mobile;

final class AnswerStreamProtocol {
    private String event = "";

    Frame accept(String line) {
        if (line == null) return null;
        if (line.startsWith("event: ")) {
            event = line.substring(7).trim();
            return null;
        }
        if (!line.startsWith("data: ") || event.isEmpty()) return null;
        return new Frame(event, line.substring(6));
    }

    static final class Frame {
        final String event;
        final String data;
        Frame(String event, String data) { this.event = event; this.data = data; }
    }
}
