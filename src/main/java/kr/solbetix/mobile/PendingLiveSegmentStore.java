/*
 * Stores descriptions of recorded live-audio segments in their own preferences file, one JSON
 * string per segment, keyed by the segment file's name. put saves a Bundle. all returns every
 * stored entry, and the diagnostic reporter uses its size as a pending count. parse turns one
 * stored value back into a Bundle, and remove deletes an entry by file name.
 */
package kr.solbetix.mobile;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

final class PendingLiveSegmentStore {
    private static final String PREFS = "solbetix-live-segments";

    private PendingLiveSegmentStore() {}

    static void put(Context context, Bundle segment) {
        // A segment with no path or an empty path is dropped silently.
        if (segment == null || !segment.containsKey("path")) return;
        String path = segment.getString("path", "");
        if (path.isEmpty()) return;
        try {
            JSONObject value = new JSONObject()
                    .put("path", path)
                    .put("sequence", segment.getInt("sequence"))
                    .put("started_at", segment.getString("started_at", ""))
                    .put("ended_at", segment.getString("ended_at", ""));
            // The key is only the file name, so two paths with the same file name share one entry
            // and the later put replaces the earlier one. commit writes synchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(new File(path).getName(), value.toString())
                    .commit();
        } catch (Exception ignored) {
        }
    }

    static Map<String, ?> all(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
    }

    /**
     * Throws if the stored value is not a JSON object or lacks any of the four keys. The value is
     * read through String.valueOf first.
     */
    static Bundle parse(Object stored) throws Exception {
        JSONObject value = new JSONObject(String.valueOf(stored));
        Bundle segment = new Bundle();
        segment.putString("path", value.getString("path"));
        segment.putInt("sequence", value.getInt("sequence"));
        segment.putString("started_at", value.getString("started_at"));
        segment.putString("ended_at", value.getString("ended_at"));
        return segment;
    }

    static void remove(Context context, String fileName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(fileName).apply();
    }
}
