package kr.solbetix.mobile;

import android.content.Context;

/**
 * The saved API token, kept in its own private preferences file apart from the "solbetix" state.
 */
final class SecureTokenStore {
    private SecureTokenStore() {}

    /** Returns "" when no token is saved. */
    static String get(Context context) {
        return context.getSharedPreferences("solbetix-secure", Context.MODE_PRIVATE)
                .getString("token", "");
    }
}
