/*
 * Robolectric tests that drive MapNavigationService and NavigationTrackRecorder through short
 * journeys and check the track files left in the app's navigation-tracks directory, their JSON
 * bodies and how they get uploaded. Each test starts the test services, grants location and
 * notification permissions, and installs a token provider for the test server under the service's
 * cache key; tearDown removes it again. Helpers feed a route and fixes into the service hooks,
 * wait for the recorder's fixCount, then stop with a reason so a ".pending" file is written.
 * Upload is checked right away, by running NavigationTrackUploadJob directly, or from the map
 * screen's status dialog. Recording and writing finish off the test thread, so every check waits
 * with Services.await.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.maps.core.CachedTokenProvider;
import app.maps.core.HttpTokenProvider;

import cn.zalleno.examples.general.OfflineMapActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Services;

/** Navigation track recording in MapNavigationService and its upload (now and by NavigationTrackUploadJob). */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    /**
     * Robolectric's application for the current test; all files, preferences and system services
     * below come from it.
     */
    private Application app;
    /**
     * Directory the recorder writes into; pendingFiles and the emptiness checks read it.
     */
    private File tracks;

    @Before
    public void setUp() throws Exception {
        // Must run before Services.baseUrl is read, both here and in tokenCacheKey.
        Services.start();
        app = RuntimeEnvironment.getApplication();
        tracks = new File(app.getFilesDir(), "navigation-tracks");
        // Without these grants the shadow system would refuse the service's location updates and
        // its notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // As BaseSingleton.createTokenProvider builds it for the service, but with a test key.
        String base = Services.baseUrl();
        // The put is made while holding the cache's own lock, so it is serialised with any other
        // code that synchronizes on the same map.
        synchronized (CachedTokenProvider.sharedCache) {
            CachedTokenProvider.sharedCache.put(tokenCacheKey(),
                    new CachedTokenProvider(new HttpTokenProvider(base, "test-key", "test-key", app.getPackageName(), "", "")));
        }
    }

    /** Later test classes share this JVM's statics: they get the program's own provider again. */
    @After
    public void tearDown() {
        synchronized (CachedTokenProvider.sharedCache) {
            CachedTokenProvider.sharedCache.remove(tokenCacheKey());
        }
    }

    /**
     * Base URL and package name joined by "||"; setUp and tearDown must build the same string, or
     * the test provider would stay behind for later classes.
     */
    private String tokenCacheKey() { return Services.baseUrl() + "||" + app.getPackageName(); }

    private static ZallenoLatLng p(double lat, double lng) { return new ZallenoLatLng(lat, lng); }

    /** 中心大道 from node 21 to node 24 of the replacement server's town. */
    private static ZallenoRoute mainStreet() {
        // All four points share one latitude, and longitude rises eastward; the steps' last
        // arguments 0 and 3 match the first and last of the four points.
        List<ZallenoLatLng> line = Arrays.asList(p(21.6762, 100.0195), p(21.6762, 100.0210), p(21.6762, 100.0223), p(21.6762, 100.0240));
        return new ZallenoRoute(line, Arrays.asList(new ZallenoRouteStep("沿中心大道行驶", 465, 0), new ZallenoRouteStep("到达目的地", 0, 3)), 465, 34);
    }

    /**
     * Simulates one GPS fix through the shadow LocationManager, heading east (bearing 90) at speed
     * 10 with accuracy 5, stamped with the current elapsed realtime.
     */
    private void fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setSpeed(10);
        location.setBearing(90);
        location.setTime(time);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void journeyIsRecordedAndUploaded() throws Exception {
        // The controller is kept so the start intent can be delivered to this same service
        // instance below.
        ServiceController<MapNavigationService> controller = Robolectric.buildService(MapNavigationService.class).create();
        MapNavigationService service = controller.get();
        ZallenoRoute route = mainStreet();
        // The rerouting callback always returns the same route, and the starting sample is ten
        // seconds old, so it is earlier than every fix below.
        service.startJourney(Services.baseUrl(), "town", route, p(21.6762, 100.0240), "中心大道",
                new ZallenoLocationSample(p(21.6762, 100.0195), 5f, 0f, 90f, System.currentTimeMillis() - 10_000), (from, to, bearing) -> route);
        service.requestStart();
        // requestStart must come first: it leaves the start intent that getNextStartedService
        // returns, which is then handed to this controller as a start command.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // recordFile is set asynchronously once recording begins; it is captured so its deletion
        // can be checked after the upload.
        Services.await(() -> service.reporter.recordFile != null, 20_000);
        File record = service.reporter.recordFile;
        // Three fixes 0.0001 degrees apart, one second apart in time; for example i = 2 gives
        // longitude 100.0198 at five seconds ago plus 2000 ms. Idling the main looper 1100 ms
        // after each one lets that fix be delivered before the next.
        for (int i = 0; i < 3; i++) {
            fix(21.6762, 100.0196 + i * 0.0001, System.currentTimeMillis() - 5000 + i * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        Services.await(() -> service.reporter.fixCount == 3, 5000);

        // The default network is left active here, so stopping is expected to upload at once, not
        // only leave the file pending.
        service.stopNavigation();

        // Uploaded: the server answered "stored" with the track's id, so the file is gone.
        Services.await(() -> prefs().contains("lastSuccess"), 20_000);
        assertFalse(record.exists());
        assertEquals(0, tracks.list().length);
        // Even after a successful upload the job is still expected among the scheduler's pending
        // jobs.
        assertTrue(uploadJobScheduled());
    }

    @Test
    public void offlineTrackIsUploadedByTheJob() throws Exception {
        // With no active default network the recorder leaves the finished track pending instead of
        // uploading it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        File pending = recordTrack(Services.baseUrl(), 3);
        // The file is read through AtomicFile, the same way it was written; the track itself sits
        // under the "body" key.
        JSONObject body = new JSONObject(new String(new AtomicFile(pending).readFully(), StandardCharsets.UTF_8)).getJSONObject("body");
        assertEquals("arrived", body.getString("reason"));
        assertEquals(3, body.getJSONArray("samples").length());
        assertEquals(1, body.getJSONArray("plans").length());
        assertEquals("android-navigation", body.getJSONObject("provenance").getString("source"));
        // The first speech entry is the planned prompt; the last is the "finished" event from
        // recordTrack, with its 120 metres remaining.
        JSONArray speech = body.getJSONArray("speech");
        JSONObject spoken = speech.getJSONObject(speech.length() - 1);
        assertEquals("finished", spoken.getString("type"));
        assertEquals("前方路口左转", spoken.getString("text"));
        assertEquals(120.0, spoken.getDouble("remainingMeters"), 0);
        assertEquals("planned", speech.getJSONObject(0).getString("type"));
        // Scheduled on the recorder's thread right after the pending file is written.
        Services.await(this::uploadJobScheduled, 5000);
        // The job is only scheduled at this point, so nothing has been uploaded yet.
        assertFalse(prefs().contains("lastSuccess"));

        // Runs the job directly instead of waiting for the scheduler.
        NavigationTrackUploadJob job = runUploadJob();

        assertFalse(pending.exists());
        assertTrue(prefs().contains("lastSuccess"));
        // After a successful upload the job must not ask to be rescheduled.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void unreachableServerKeepsTheTrackForARetry() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // Nothing listens on port 1 of localhost, so every upload attempt to this server fails.
        File pending = recordTrack("https://localhost:1", 2);

        NavigationTrackUploadJob job = runUploadJob();

        // A failed upload keeps the file, records a user-facing error under lastError and asks the
        // scheduler for a retry.
        assertTrue(pending.exists());
        assertEquals("网络或服务器暂时未确认，请稍后重试", prefs().getString("lastError", null));
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void rerouteAddsAPlanToTheSameTrack() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class).create().get();
        // A fresh recorder pointed at the test server replaces the service's own before any hooks
        // run.
        service.reporter = new NavigationTrackRecorder(service, Services.baseUrl());
        feed(service, 2);
        ZallenoRoute reroute = new ZallenoRoute(Arrays.asList(p(21.6762, 100.0198), p(21.6775, 100.0195)),
                Arrays.asList(new ZallenoRouteStep("沿西环路行驶", 150, 0), new ZallenoRouteStep("到达目的地", 0, 1)), 150, 15);
        // A third fix that arrives with a different route object counts as a reroute: it adds a
        // plan with that route's two points to the same track.
        service.onLocationUpdate(new ZallenoLocationSample(p(21.6763, 100.0198), 5f, 10f, 0f, System.currentTimeMillis() - 1000), reroute);
        service.onStopped("arrived");
        // listFiles returns null until the directory exists, hence the null check.
        Services.await(() -> pendingFiles() != null && pendingFiles().length == 1, 5000);

        JSONObject body = new JSONObject(new String(new AtomicFile(pendingFiles()[0]).readFully(), StandardCharsets.UTF_8)).getJSONObject("body");
        assertEquals(3, body.getJSONArray("samples").length());
        JSONArray plans = body.getJSONArray("plans");
        assertEquals(2, plans.length());
        assertEquals(2, plans.getJSONObject(1).getJSONArray("points").length());
        // Plans keep their order: the rerouted plan carries a later time than the first.
        assertTrue(plans.getJSONObject(1).getLong("time") > plans.getJSONObject(0).getLong("time"));
    }

    @Test
    public void interruptedTrackIsRecoveredAndTooShortOneDropped() throws Exception {
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class).create().get();
        service.reporter = new NavigationTrackRecorder(service, Services.baseUrl());
        feed(service, 2);
        // A recorder of a later run (the process died before the journey ended).
        NavigationTrackRecorder.activeFilePaths.clear();
        new NavigationTrackRecorder(service, Services.baseUrl());
        Services.await(() -> pendingFiles().length == 1, 5000);
        JSONObject body = new JSONObject(new String(new AtomicFile(pendingFiles()[0]).readFully(), StandardCharsets.UTF_8)).getJSONObject("body");
        assertEquals("interrupted", body.getString("reason"));
        assertTrue(body.getBoolean("endTimeEstimated"));
        assertEquals(2, body.getJSONArray("samples").length());

        // One fix is no track: it is dropped, not uploaded.
        pendingFiles()[0].delete();
        // Second case: a single fix is too short, so stopping deletes the record, clears
        // recordFile and leaves no file pending.
        service.reporter = new NavigationTrackRecorder(service, Services.baseUrl());
        feed(service, 1);
        service.onStopped("arrived");
        Services.await(() -> service.reporter.recordFile == null, 5000);
        assertEquals(0, tracks.list().length);
    }

    @Test
    public void longJourneyIsSplitIntoPartsAfterFiveMinutes() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class).create().get();
        NavigationTrackRecorder recorder = service.reporter = new NavigationTrackRecorder(service, Services.baseUrl());
        ZallenoRoute route = mainStreet();
        // The split compares the device clock with the track's start: the route was set five minutes ago.
        long now = System.currentTimeMillis();
        // The task is queued on the recorder's I/O executor with a start time five minutes back,
        // so the track is already old enough to be split when the fixes arrive.
        NavigationTrackRecorder.ioExecutor.execute(new NavigationTrackTask(recorder, "长途", route, now - 5 * 60_000, SystemClock.elapsedRealtime(), 0));
        for (int i = 0; i < 4; i++) {
            service.onLocationUpdate(new ZallenoLocationSample(p(21.6762, 100.0196 + i * 0.0001), 5f, 10f, 90f, now - 5000 + i * 1000), route);
        }
        // Four fixes end as two in part 0 and two in part 1; the wait holds until the split has
        // happened and the second part has its two fixes.
        Services.await(() -> recorder.partIndex == 1 && recorder.fixCount == 2, 5000);
        service.onStopped("arrived");
        Services.await(() -> pendingFiles().length == 2, 5000);

        JSONObject[] parts = new JSONObject[2];
        // Each part is stored by its own partIndex, so the order listFiles returns does not
        // matter.
        for (File file : pendingFiles()) {
            JSONObject body = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)).getJSONObject("body");
            parts[body.getInt("partIndex")] = body;
        }
        assertEquals("interrupted", parts[0].getString("reason"));
        assertEquals("arrived", parts[1].getString("reason"));
        // Both parts carry the same journeyId; only the last part ends with "arrived", and it
        // holds the route's plan.
        assertEquals(parts[0].getString("journeyId"), parts[1].getString("journeyId"));
        assertEquals(2, parts[0].getJSONArray("samples").length());
        assertEquals(2, parts[1].getJSONArray("samples").length());
        assertEquals(1, parts[1].getJSONArray("plans").length());
    }

    @Test
    public void uploadStatusShowsPendingTracksAndRetrySendsThem() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // Leaves one pending two-fix track while the network is off.
        recordTrack(Services.baseUrl(), 2);
        // The map screen as OfflineMapActivity shows it; the key check gets a test key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cn.zalleno.maps.API_KEY", "test-key");
        // Android hands the screen the navigation service it binds.
        Intent bind = new Intent(app, MapNavigationService.class);
        // Binding this intent hands the screen the binder of a separately built service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MapNavigationService.class),
                Robolectric.buildService(MapNavigationService.class, bind).create().get().onBind(bind));
        ActivityController<OfflineMapActivity> screen = Robolectric.buildActivity(OfflineMapActivity.class, new Intent(app, OfflineMapActivity.class)).setup();
        try {
            // The button is found by its label, not by an id.
            find(screen.get().getWindow().getDecorView(), "轨迹").performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog first shows a loading text and fills in the status asynchronously.
            Services.await(() -> !"正在读取…".contentEquals(shadowOf(dialog).getMessage()), 5000);
            assertEquals("待上传：1 段\n记录中／待恢复：0 段\n尚无上传成功记录\n\n等待联网后自动上传，也可以点击立即重试。",
                    shadowOf(dialog).getMessage().toString());

            // The neutral button retries at once. The wait ends once the button is enabled again
            // and the message reports zero pending, and that success must also show a time.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Services.await(() -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled()
                    && shadowOf(dialog).getMessage().toString().startsWith("待上传：0 段"), 20_000);
            assertTrue(shadowOf(dialog).getMessage().toString().contains("最近成功："));
            assertEquals(0, pendingFiles().length);
        } finally {
            // Runs even when an assertion fails, so the bound screen is always taken down.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The preferences the upload code writes its lastSuccess and lastError entries to.
     */
    private SharedPreferences prefs() { return app.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE); }

    /**
     * Returns null when the directory does not exist yet.
     */
    private File[] pendingFiles() { return tracks.listFiles((d, n) -> n.endsWith(".pending")); }

    /**
     * True if any pending job in the scheduler runs NavigationTrackUploadJob.
     */
    private boolean uploadJobScheduled() {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NavigationTrackUploadJob.class.getName())) return true;
        }
        return false;
    }

    /** The service's track hooks as a journey drives them: route set, fixes a second apart. */
    private void feed(MapNavigationService service, int fixes) throws Exception {
        // The route is set before any fix; for two fixes the samples are five and four seconds
        // old.
        ZallenoRoute route = mainStreet();
        service.onRouteSet(route, "test");
        long now = System.currentTimeMillis();
        for (int i = 0; i < fixes; i++) {
            service.onLocationUpdate(new ZallenoLocationSample(p(21.6762, 100.0196 + i * 0.0001), 5f, 10f, 90f, now - 5000 + i * 1000), route);
        }
        // Fixes are counted asynchronously, so the caller only continues once all of them are in
        // the record.
        Services.await(() -> service.reporter.fixCount == fixes, 5000);
    }

    /** A finished journey's track, left pending for upload to server. */
    private File recordTrack(String server, int fixes) throws Exception {
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class).create().get();
        service.reporter = new NavigationTrackRecorder(service, server);
        feed(service, fixes);
        // The voice reports a prompt it finished speaking.
        service.onEvent("finished", "前方路口左转", 7, "语音播报", null, 120.0, new HashMap<>());
        service.onStopped("arrived");
        // The file only appears once the recorder has written the stopped track.
        Services.await(() -> pendingFiles() != null && pendingFiles().length == 1, 5000);
        return pendingFiles()[0];
    }

    private NavigationTrackUploadJob runUploadJob() throws Exception {
        // The job is built as a service and started with no parameters; returning true means the
        // work goes on in the background. The wait ends when the job reports it is finished.
        NavigationTrackUploadJob job = Robolectric.buildService(NavigationTrackUploadJob.class).create().get();
        assertTrue(job.onStartJob(null));
        Services.await(() -> shadowOf(job).getIsJobFinished(), 20_000);
        return job;
    }
}
