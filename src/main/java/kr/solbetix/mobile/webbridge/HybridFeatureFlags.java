/*
 * Reads and writes per-screen switches that decide whether each top-level screen is served from
 * the web. Each switch is a boolean preference under its own key. Getters fall back to a default
 * when the key was never written, and setters persist through apply.
 */
package kr.solbetix.mobile.webbridge;

import android.content.Context;

/**
 * Boolean switches for the web-backed screens, kept in the same "solbetix" preferences file that
 * holds recording state.
 */
public final class HybridFeatureFlags {
    private static final String PREFS = "solbetix";
    private static final String WEB_HOME = "hybrid_web_home";
    private static final String WEB_KNOWLEDGE = "hybrid_web_knowledge";
    private static final String WEB_RECORDINGS = "hybrid_web_recordings";
    private static final String WEB_PEOPLE = "hybrid_web_people";
    private static final String WEB_MORE = "hybrid_web_more";

    private HybridFeatureFlags() {
    }

    public static boolean webHome(Context context) {
        // Home is on by default when the flag has never been set.
        return enabled(context, WEB_HOME, true);
    }

    public static void setWebHome(Context context, boolean enabled) {
        set(context, WEB_HOME, enabled);
    }

    public static boolean webKnowledge(Context context) {
        // Knowledge, like people and more, is off until explicitly enabled.
        return enabled(context, WEB_KNOWLEDGE);
    }

    public static void setWebKnowledge(Context context, boolean enabled) {
        set(context, WEB_KNOWLEDGE, enabled);
    }

    public static boolean webRecordings(Context context) {
        // Recordings, like home, is on by default.
        return enabled(context, WEB_RECORDINGS, true);
    }

    public static boolean webPeople(Context context) {
        return enabled(context, WEB_PEOPLE);
    }

    public static boolean webMore(Context context) {
        return enabled(context, WEB_MORE);
    }

    public static void setWebRecordings(Context context, boolean enabled) {
        set(context, WEB_RECORDINGS, enabled);
    }

    public static void setWebPeople(Context context, boolean enabled) {
        set(context, WEB_PEOPLE, enabled);
    }

    public static void setWebMore(Context context, boolean enabled) {
        set(context, WEB_MORE, enabled);
    }

    private static boolean enabled(Context context, String key) {
        return enabled(context, key, false);
    }

    private static boolean enabled(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    private static void set(Context context, String key, boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, enabled).apply();
    }
}
