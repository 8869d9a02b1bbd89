/*
 * Exercises RoadRecordingService's recording and the road upload queue run by RoadUploadJob. Tests
 * start recording through startRecording(draft). They feed fixes either through the shadowed
 * LocationManager (drive) or straight into acceptSample. They then check status text, segments,
 * the journal and the records saved in LocalRecordStore. Upload tests queue a submission with
 * MapUtils.prepareRoadSubmission, run the job once and read the queue file and the backend. Files
 * in the app's files dir, and the static login in CollectionSession, which tearDown clears, are
 * the state that reaches past one test.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import testsupport.Services;

/** Road recording in RoadRecordingService (journal, local records) and the road upload queue with RoadUploadJob. */
@RunWith(RobolectricTestRunner.class)
public class RoadRecordingTest {
    private Application app;
    /**
     * The newest simulated fix time. Each test runs on a new instance, so it starts at 0.
     */
    private long lastFixTime;

    @Before
    public void setUp() throws Exception {
        Services.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any service starts; the permission test denies location again itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Later test classes share this JVM's statics: sign the test user out again. */
    @After
    public void tearDown() {
        CollectionSession.clearAuth(Services.baseUrl());
    }

    /** The draft CollectionPageView hands to startRecording on the ROAD layer. */
    private static JSONObject draft() throws Exception {
        // A fresh requestId per draft keeps records and queue files from clashing; uploadServer
        // points the queue at the test backend.
        return new JSONObject().put("requestId", UUID.randomUUID().toString()).put("name", "南街测试")
                .put("travelMode", "driving").put("uploadServer", Services.baseUrl());
    }

    private ServiceController<RoadRecordingService> startRecording(JSONObject draft) {
        // The order is create, then startRecording, then startCommand. The command uses the intent
        // startRecording sent to startService, which the shadow app recorded.
        ServiceController<RoadRecordingService> controller = Robolectric.buildService(RoadRecordingService.class).create();
        controller.get().startRecording(draft);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return controller;
    }

    /** Device fixes along 南街, about 10 m and a second apart. */
    private void drive(RoadRecordingService service, int fixes, int first) throws InterruptedException {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            // Fix times a second apart, a few seconds old, always increasing.
            lastFixTime = Math.max(lastFixTime + 1000, System.currentTimeMillis() - 4000);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(21.6745);
            // Each fix steps 0.0001 degrees east. first continues the count, so a later drive lies
            // further along the same street.
            location.setLongitude(100.0196 + (first + i) * 0.0001);
            location.setAccuracy(5);
            location.setTime(lastFixTime);
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            // Fixes reach the service through the location client's own thread.
            Services.await(() -> !service.samples.isEmpty() && ((ZallenoLocationSample) service.samples.get(service.samples.size() - 1))
                    .getRecordedAtMillis() == location.getTime(), 5000);
            // 1100 ms of looper time between fixes, matching fixes about a second apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    private File queueFile(String requestId) {
        // One JSON file per requestId in the "road-upload-queue" directory.
        return new File(new File(app.getFilesDir(), "road-upload-queue"), requestId + ".json");
    }

    @Test
    public void recordedRoadIsSavedAndQueued() throws Exception {
        JSONObject draft = draft();
        String id = draft.getString("requestId");
        ServiceController<RoadRecordingService> controller = startRecording(draft);
        RoadRecordingService service = controller.get();
        // Recording runs as a foreground service with its own notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("线路录制中", shadowOf(notification).getContentTitle().toString());
        drive(service, 3, 0);
        assertEquals("第 1 段 · 3 个定位点 · 后台持续录制", service.statusText);

        service.stopWithMessage("录制已结束");

        File journal = new File(app.getFilesDir(), "active-road-recording.json");
        // The stop finishes in the background; waits up to 10 s for the queue file to appear and
        // the journal to go.
        Services.await(() -> queueFile(id).exists() && !journal.exists(), 10_000);
        ArrayList records = new LocalRecordStore(app, 0).readLocalRecords();
        assertEquals(1, records.size());
        JSONObject record = (JSONObject) records.get(0);
        assertEquals(id, record.getString("requestId"));
        assertEquals(3, record.getJSONArray("points").length());
        // The saved record is marked ready for upload, matching the queue entry checked below.
        assertTrue(record.getBoolean("uploadReady"));
        assertEquals("survey", record.getJSONObject("provenance").getString("source"));
        JSONObject queued = MapUtils.readJsonFile(queueFile(id));
        assertEquals("pending", queued.getString("state"));
        assertEquals(Services.baseUrl(), queued.getString("server"));
        assertFalse(service.recording);
        assertFalse(service.canResume());
    }

    @Test
    public void journalResumesAsANewSegmentOfTheSameRoad() throws Exception {
        JSONObject draft = draft();
        String first = draft.getString("requestId");
        ServiceController<RoadRecordingService> controller = startRecording(draft);
        drive(controller.get(), 2, 0);
        // The process dies while recording: the journal stays.
        controller.destroy();
        // Lets the old instance finish its pending writes before a new instance reads the journal.
        assertTrue(controller.get().executor.awaitTermination(5, TimeUnit.SECONDS));
        // Cleared so that the next getNextStartedService returns the start that resume() makes.
        shadowOf(app).clearStartedServices();

        ServiceController<RoadRecordingService> next = Robolectric.buildService(RoadRecordingService.class).create();
        RoadRecordingService service = next.get();
        // A fresh instance finds the journal during create and offers to resume from it.
        assertTrue(service.canResume());
        assertEquals("发现未完成录制，可继续录制", service.statusText);
        assertEquals(2, service.routePoints.size());

        service.resume();
        next.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // first = 5 puts the new fix past the two earlier ones, which used indices 0 and 1.
        drive(service, 1, 5);

        assertEquals(2, service.segment);
        // Resuming opens segment 2 under a new recordingId, while recordingGroupId keeps the first
        // segment's id.
        assertNotEquals(first, service.recordingId);
        assertEquals(first, service.recordingGroupId);
        assertTrue(new JSONObject(service.recordingJson).getString("name").endsWith(" · 第2段"));
        // The closed first segment was saved with its points.
        awaitSaves(service);
        assertEquals(2, savedPoints(first));
    }

    /** Waits for the saves already queued: a read of the record store during a write loses that write (AtomicFile). */
    private static void awaitSaves(RoadRecordingService service) throws Exception {
        // The empty task's get() blocks for up to 10 s and fails with a TimeoutException beyond
        // that.
        service.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Points of the local record saved under requestId, or -1. */
    private int savedPoints(String requestId) {
        JSONObject json = saved(requestId);
        // Returns -1 when no record has that requestId.
        return json == null ? -1 : json.optJSONArray("points").length();
    }

    private JSONObject saved(String requestId) {
        // Reads the store afresh on each call, so it sees saves made since the last read.
        for (Object record : new LocalRecordStore(app, 0).readLocalRecords()) {
            JSONObject json = (JSONObject) record;
            if (json.optString("requestId").equals(requestId)) return json;
        }
        return null;
    }

    private static ZallenoLocationSample sample(int index, long time) {
        // Uses drive's coordinates, so the index steps the longitude as drive does.
        return new ZallenoLocationSample(new ZallenoLatLng(21.6745, 100.0196 + index * 0.0001), 5f, 10f, 90f, time);
    }

    @Test
    public void fixAfterAThirtySecondGapStartsANewSegment() throws Exception {
        JSONObject draft = draft();
        String first = draft.getString("requestId");
        RoadRecordingService service = startRecording(draft).get();
        // Fix times must lie within 10 s of the device clock, so a 30 s gap takes 10 s of real time.
        long start = System.currentTimeMillis() - 9_800;
        service.acceptSample(sample(0, start));
        Thread.sleep(10_500);
        long end = System.currentTimeMillis() + 9_800;
        service.acceptSample(sample(1, end));
        String second = service.recordingId;
        assertEquals(2, service.segment);

        service.stopWithMessage("录制已结束");

        // Each segment is saved on its own; the status text reports that the gap was not joined.
        assertEquals("录制已结束 · 共2段，缺口未连接，可在已录线路查看", service.statusText);
        awaitSaves(service);
        assertEquals(1, savedPoints(first));
        assertEquals(1, savedPoints(second));
        JSONObject next = saved(second);
        assertEquals(first, next.getString("recordingGroupId"));
        assertEquals("南街测试 · 第2段", next.getString("name"));
        // The gap is stored in whole seconds: for example, 30 100 ms divides down to 30.
        assertEquals((end - start) / 1000, next.getLong("recordingGapSeconds"));
        assertTrue(saved(first).getBoolean("uploadReady"));
    }

    @Test
    public void signalGapIsShownAndTheRecordingKept() throws Exception {
        RoadRecordingService service = startRecording(draft()).get();
        drive(service, 1, 0);
        // 32 s of looper time pass with no fix, which is what the test needs to see the signal
        // marked lost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(service.signalLost);
        assertTrue(service.recording);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4818);
        assertEquals("GPS信号中断 · 第1段已保留，等待定位自动续录", shadowOf(shown).getContentText().toString());
        // The wake lock stays held, so recording can go on while no fix arrives.
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void withdrawnPermissionPausesButKeepsTheRecording() throws Exception {
        // Location is denied before the start, so the service waits with the recording kept.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RoadRecordingService service = startRecording(draft()).get();
        Services.await(() -> service.waitingForPermission, 5000);
        assertEquals("定位权限已关闭，录制已保留；恢复权限后继续", service.statusText);
        assertTrue(service.recording);
    }

    @Test
    public void poorFixesAreNotRecorded() throws Exception {
        RoadRecordingService service = startRecording(draft()).get();
        long now = System.currentTimeMillis();
        // A fix with 150 m accuracy is dropped.
        service.acceptSample(new ZallenoLocationSample(
                new ZallenoLatLng(21.6745, 100.0196), 150f, 0f, 0f, now));
        // A fix that is 60 s old is dropped, even though its accuracy is good.
        service.acceptSample(new ZallenoLocationSample(
                new ZallenoLatLng(21.6745, 100.0196), 5f, 0f, 0f, now - 60_000));
        assertEquals(0, service.samples.size());
        // At 50 m accuracy the fix is kept as a sample but is not added to the route points.
        service.acceptSample(new ZallenoLocationSample(
                new ZallenoLatLng(21.6745, 100.0196), 50f, 0f, 0f, now));
        // Kept as a sample, but too coarse for the road's line.
        assertEquals(1, service.samples.size());
        assertEquals(0, service.routePoints.size());
    }

    /** A submission as CollectionPageView builds it for a recorded road. */
    private JSONObject submission() throws Exception {
        JSONArray points = new JSONArray(), samples = new JSONArray();
        for (int i = 0; i < 3; i++) {
            points.put(new JSONObject().put("latitude", 21.6745).put("longitude", 100.0196 + i * 0.0001));
            // Sample times one second apart, the last being one second old.
            samples.put(new JSONObject().put("latitude", 21.6745).put("longitude", 100.0196 + i * 0.0001)
                    .put("accuracyMeters", 5).put("recordedAtMillis", System.currentTimeMillis() - 3000 + i * 1000));
        }
        return new JSONObject().put("requestId", UUID.randomUUID().toString()).put("name", "南街测试")
                .put("points", points).put("samples", samples).put("selectedCategory", "residential");
    }

    private RoadUploadJob runUploadJob() throws Exception {
        RoadUploadJob job = Robolectric.buildService(RoadUploadJob.class).create().get();
        // true means the job keeps working after onStartJob returns; the test then waits up to 20
        // s for it to call jobFinished.
        assertTrue(job.onStartJob(null));
        Services.await(() -> shadowOf(job).getIsJobFinished(), 20_000);
        return job;
    }

    private boolean roadJobScheduled() {
        // Scans the scheduler's pending jobs for one that runs RoadUploadJob's class.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(RoadUploadJob.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void queuedRoadIsUploadedByTheJob() throws Exception {
        CheckBox autoUpload = new CheckBox(app);
        // The listener is attached before setChecked, so checking the box reaches it and turns
        // automatic upload on.
        autoUpload.setOnCheckedChangeListener(new CheckChangeListener(1, app));
        autoUpload.setChecked(true);
        CollectionSession.setCredentials(Services.baseUrl(), "tester", "secret");
        JSONObject payload = submission();
        String id = payload.getString("requestId");
        JSONObject body = MapUtils.prepareRoadSubmission(app, Services.baseUrl(), payload);
        assertEquals("road", body.getString("kind"));
        // With upload turned on, queueing the submission also schedules the job.
        assertTrue(roadJobScheduled());

        runUploadJob();

        // The backend holds the road under the signed-in user.
        JSONObject stored = CollectionSession.request(Services.baseUrl(), "/mine/" + id, null, false);
        assertEquals("road", stored.getString("kind"));
        assertEquals("residential", stored.getString("roadClass"));
        assertEquals(3, stored.getJSONArray("points").length());
    }

    @Test
    public void uploadWithoutSignInAsksToSignIn() throws Exception {
        // Calling the listener directly turns upload on, in the same way as checking a box.
        new CheckChangeListener(1, app).onCheckedChanged(new CheckBox(app), true);
        CollectionSession.clearAuth(Services.baseUrl());
        JSONObject payload = submission();
        String id = payload.getString("requestId");
        MapUtils.prepareRoadSubmission(app, Services.baseUrl(), payload);

        RoadUploadJob job = runUploadJob();

        JSONObject entry = MapUtils.readJsonFile(queueFile(id));
        // The queue entry's error text serves as the failure message if the state is not
        // "login-required".
        assertEquals(entry.optString("error"), "login-required", entry.getString("state"));
        assertEquals("请登录后重试", MapUtils.getUploadStatusText(app, id));
        // The job asks to run again, so the upload is retried once a login exists.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void uploadOffStopsTheJobAndKeepsTheQueue() throws Exception {
        CollectionSession.setCredentials(Services.baseUrl(), "tester", "secret");
        JSONObject payload = submission();
        String id = payload.getString("requestId");
        MapUtils.prepareRoadSubmission(app, Services.baseUrl(), payload);
        // Upload was never turned on in this test, so no job is scheduled.
        assertFalse(roadJobScheduled());

        RoadUploadJob job = runUploadJob();

        assertEquals("pending", MapUtils.readJsonFile(queueFile(id)).getString("state"));
        // With upload off the entry stays "pending" and the job asks for no rerun.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }
}
