package kr.solbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class BootAndSyncTest extends ApiStandInTest {
    private final JobScheduler jobs = context.getSystemService(JobScheduler.class);

    @Test
    public void bootClearsTheWakeFlagAndSchedulesSync() {
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putBoolean("wake_service_running", true).commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).getBoolean("wake_service_running", true));
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    private void segment(String name, int sequence) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Bundle segment = new Bundle();
        segment.putString("path", file.getPath());
        segment.putInt("sequence", sequence);
        segment.putString("started_at", "2026-12-16T09:0" + sequence + ":00Z");
        segment.putString("ended_at", "2026-12-16T09:0" + (sequence + 1) + ":00Z");
        PendingLiveSegmentStore.put(context, segment);
    }

    /** Starts the scheduled job as the platform does and waits for it to finish. */
    private ShadowJobService runScheduledJob() throws Exception {
        SyncScheduler.schedule(context);
        JobInfo job = jobs.getAllPendingJobs().get(0);
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 200 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    @Test
    public void syncUploadsPendingSegmentsAndKeepsThemWhenRefused() throws Exception {
        segment("seg-1.m4a", 1);
        segment("seg-2.m4a", 2);
        String session = new SolbetixClient(context, base(), login())
                .liveStart("mina", "private", "2026-12-16T09:00:00Z").getString("id");
        context.getSharedPreferences("solbetix", Context.MODE_PRIVATE).edit().putString("recording_session_id", session).commit();

        context.getSharedPreferences("solbetix-secure", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        assertTrue(runScheduledJob().getIsRescheduleNeeded());
        assertEquals(2, PendingLiveSegmentStore.all(context).size());

        login();
        assertFalse(runScheduledJob().getIsRescheduleNeeded());
        assertTrue(PendingLiveSegmentStore.all(context).isEmpty());
        JSONArray chunks = server.stored("live_sessions").get(0).getJSONArray("chunks");
        assertEquals(2, chunks.length());
        assertEquals(3, chunks.getJSONObject(0).getInt("size"));
        assertEquals(3, chunks.getJSONObject(0).getInt("sequence") + chunks.getJSONObject(1).getInt("sequence"));
    }

    @Test
    public void pendingStoreKeepsOneEntryPerFileName() throws Exception {
        Bundle noPath = new Bundle();
        noPath.putInt("sequence", 4);
        PendingLiveSegmentStore.put(context, noPath);
        noPath.putString("path", "");
        PendingLiveSegmentStore.put(context, noPath);
        assertTrue(PendingLiveSegmentStore.all(context).isEmpty());

        Bundle first = new Bundle();
        first.putString("path", "/a/seg.m4a");
        first.putInt("sequence", 7);
        PendingLiveSegmentStore.put(context, first);
        Bundle second = new Bundle();
        second.putString("path", "/b/seg.m4a");
        second.putString("started_at", "2026-12-16T09:00:00Z");
        PendingLiveSegmentStore.put(context, second);
        segment("other.m4a", 1);
        assertEquals(2, PendingLiveSegmentStore.all(context).size());
        Bundle stored = PendingLiveSegmentStore.parse(PendingLiveSegmentStore.all(context).get("seg.m4a"));
        assertEquals("/b/seg.m4a", stored.getString("path"));
        assertEquals(0, stored.getInt("sequence"));
        assertEquals("2026-12-16T09:00:00Z", stored.getString("started_at"));
        assertEquals("", stored.getString("ended_at"));

        PendingLiveSegmentStore.remove(context, "seg.m4a");
        assertNull(PendingLiveSegmentStore.all(context).get("seg.m4a"));
        assertEquals(1, PendingLiveSegmentStore.all(context).size());
        for (String bad : new String[]{"not json", "{\"path\":\"/x\"}"}) {
            try {
                PendingLiveSegmentStore.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (org.json.JSONException expected) {
                // Neither is a stored entry.
            }
        }
    }
}
