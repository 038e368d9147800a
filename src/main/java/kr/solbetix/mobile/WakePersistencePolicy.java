package kr.solbetix.mobile;

import android.content.Intent;

final class WakePersistencePolicy {
    private WakePersistencePolicy() {}

    /** Only the platform's boot broadcast counts; any other or a null action does not. */
    static boolean isBootCompleted(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action);
    }
}
