package kr.solbetix.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.Map;

/**
 * Uploads the pending live segments to the session in "recording_session_id" and removes each one
 * that the server took.
 */
public final class SyncJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the uploads go to a worker thread; a failed
        // upload asks the platform to run the job again later.
        new Thread(() -> jobFinished(params, !upload(getApplicationContext())),
                "solbetix-sync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Stopped before finishing: what is left is uploaded on the next run.
        return true;
    }

    /** Returns false when any segment is left for later. */
    private static boolean upload(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("solbetix", Context.MODE_PRIVATE);
        String session = preferences.getString("recording_session_id", "");
        SolbetixClient client = new SolbetixClient(context,
                preferences.getString("base", "https://api.service.example"),
                SecureTokenStore.get(context));
        boolean uploaded = true;
        for (Map.Entry<String, ?> entry : PendingLiveSegmentStore.all(context).entrySet()) {
            try {
                Bundle segment = PendingLiveSegmentStore.parse(entry.getValue());
                client.liveChunk(session, new File(segment.getString("path")),
                        segment.getInt("sequence"), segment.getString("started_at"),
                        segment.getString("ended_at"));
                PendingLiveSegmentStore.remove(context, entry.getKey());
            } catch (Exception error) {
                uploaded = false;
            }
        }
        return uploaded;
    }
}
