package kr.solbetix.mobile;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

final class SyncScheduler {
    private static final int JOB_ID = 1;

    private SyncScheduler() {}

    /**
     * Scheduling again with the same id replaces the pending job, so repeated calls leave one.
     */
    static void schedule(Context context) {
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                        // Uploads need a network; the platform starts the job once one is up.
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }
}
