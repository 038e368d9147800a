/*
 * Acts only on a boot-completed broadcast. It resets the stored wake_service_running flag to false
 * and then calls SyncScheduler.schedule.
 */
package kr.solbetix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WakePersistencePolicy.isBootCompleted(intent.getAction())) {
            // This is the same preferences file and key that DeviceDiagnosticReporter reads for
            // its wake_service_running field.
            context.getSharedPreferences("solbetix", Context.MODE_PRIVATE)
                    .edit().putBoolean("wake_service_running", false).apply();
            SyncScheduler.schedule(context);
        }
    }
}
