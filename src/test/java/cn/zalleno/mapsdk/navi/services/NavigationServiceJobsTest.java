/*
 * Runs the foreground navigation service through whole journeys under Robolectric and checks the
 * jobs it does while guiding. start() hands a route over as the demo does and waits until the
 * navigator is navigating. guide() and drive() feed fixes through the shadow LocationManager, and
 * the main looper's clock is advanced so timed work runs. Most tests poll with Services.await
 * until a status text, a field or a line of the diagnostics log appears, then assert on the
 * service's state. The network tests change the shadow ConnectivityManager's capabilities to move
 * the service between online and offline.
 */
package cn.zalleno.mapsdk.navi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import app.navigation3.Navigator;
import app.navigation4.ConnectionState;
import app.navigation4.NavigationStatusView;
import app.navigation4.SavedNavigationState;
import app.navigation4.SavedSessionLoader;
import cn.zalleno.examples.general.NavigationExamplesTest;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.LocationFix;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import offline.OfflineRouteCache;

import support.JourneyCallback;
import testsupport.Services;

/** The foreground navigation service's running jobs: arrival, resume file, diagnostics, network, widget, card, offline reroute, driving policy. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NavigationForegroundService> controller;
    private NavigationForegroundService service;

    @Before
    public void create() throws Exception {
        Services.start();
        NavigationExamplesTest.useTestKey(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Only onCreate runs here; each test decides how and whether to start a journey.
        controller = Robolectric.buildService(NavigationForegroundService.class).create();
        service = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** A journey as ServiceActionTask 2 starts it, running until the navigator guides. */
    private void start() throws Exception {
        // The shared three-point route, with its last point as the destination.
        start(NavigationForegroundServiceTest.route(), new ZallenoLatLng(21.6775, 100.0240));
    }

    private void start(ZallenoRoute route, ZallenoLatLng destination) throws Exception {
        service.startJourney(Services.baseUrl(), "town", route, destination, "示例目的地", null, new JourneyCallback(5));
        service.prepareRoute(Services.baseUrl(), "town", route, "示例目的地", "TIME", null, NavigationForegroundServiceTest.VERSION);
        service.requestStart();
        // requestStart's intent is recorded by the shadow application, not delivered, so it is
        // replayed here as start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        controller.withIntent(start).startCommand(0, 1);
        Services.await(() -> service.navigator.navigating, 30000);
    }

    private void guide() throws Exception {
        Services.await(() -> {
            // Re-sent on every poll until the status text shows the remaining-distance marker,
            // which appears only once guidance has taken a fix.
            NavigationExamplesTest.fix(21.6762, 100.0226);
            return service.getStatusText().contains(" · 剩余 ");
        }, 20000);
    }

    @Test
    public void arrivalShowsStatusThenFinishes() throws Exception {
        start();
        guide();
        // Drive at 10 m/s, one fix a second: east to node 24, then north to the destination.
        int[] step = {0};
        Services.await(() -> {
            // A one-element array holds the counter, because the lambda cannot assign a local
            // variable.
            int i = step[0]++;
            // For i = 0 to 13 the longitude runs 100.0227 to 100.0240, node 24, heading 90°. From
            // i = 14 the latitude climbs by 0.0001 (about 11 m) per fix from 21.6763 and stays at
            // 21.6775 from i = 26, heading 0°.
            if (i < 14) drive(21.6762, 100.0227 + i * 0.0001, 90f);
            else drive(Math.min(21.6775, 21.6763 + (i - 14) * 0.0001), 100.0240, 0f);
            // Each fix is one simulated second after the last, so roughly 11 m per second agrees
            // with the 10 m/s speed set in drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "已到达目的地".equals(service.getStatusText());
        }, 30000);
        // Right after the arrival status the service is still running; it finishes only after the
        // further 15 s of looper time below.
        assertTrue(service.navigating);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(service.navigating);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("已到达目的地", service.getStatusText());
    }

    /** A GPS fix moving at 10 m/s with this bearing. */
    private static void drive(double latitude, double longitude, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, speed and bearing describe a precise moving fix.
        location.setAccuracy(5f);
        location.setSpeed(10f);
        location.setBearing(bearing);
        // Both wall time and elapsed-realtime are set, so the fix carries the current time on
        // either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners the service registered.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void fixesLoadNearbyRoadsForMatching() throws Exception {
        start();
        Services.await(() -> {
            drive(21.6762, 100.0226, 90f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // roadMatch stays null until roads around a fix have been loaded.
            return service.navigator.roadMatch != null;
        }, 20000);
        // maps/region's roads around the fix, indexed for matching: 中心大道 (2) meets 人民路 (9) at node 24.
        assertTrue(((java.util.Set<?>) service.navigator.roadMatch.connectedRoads.get(2L)).contains(9L));
    }

    /** A service that keeps the voice prompts its navigator requests. */
    public static class Recording extends NavigationForegroundService {
        /**
         * Filled by onEvent with the stage of every "requested" event, in arrival order.
         */
        final List<String> prompts = new ArrayList<>();

        @Override
        public void onEvent(String category, String stage, int level, String message, LocationFix location, Double distance, Map<String, Object> extra) {
            // The superclass method is not called; only the stage text is kept.
            if ("requested".equals(category)) prompts.add(stage);
        }
    }

    @Test
    public void constructionAheadIsAnnounced() throws Exception {
        // The controller built in create() is destroyed first, so only one service runs.
        controller.destroy();
        ServiceController<Recording> recording = Robolectric.buildService(Recording.class).create();
        // Raw cast so the shared field, and so the @After destroy, now refers to the Recording
        // service.
        controller = (ServiceController) recording;
        service = recording.get();
        // North along 市场街, nodes 23 → 33 → 43: road 8 (33 → 43) is under construction.
        ZallenoRoute route = new ZallenoRoute(Arrays.asList(new ZallenoLatLng(21.6762, 100.0223), new ZallenoLatLng(21.6775, 100.0223),
                new ZallenoLatLng(21.6790, 100.0223)), Arrays.asList(new ZallenoRouteStep("沿路直行", 312, 0),
                new ZallenoRouteStep("到达目的地", 0, 2)), 312, 45);
        start(route, new ZallenoLatLng(21.6790, 100.0223));
        int[] step = {0};
        Services.await(() -> {
            // The latitude rises by 0.00005 per fix for five fixes and then holds at 21.67655,
            // short of node 33 at 21.6775, so the closed road 8 is still ahead.
            drive(21.6763 + Math.min(step[0]++, 5) * 0.00005, 100.0223, 0f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return recording.get().prompts.contains("前方施工占道，小心驾驶");
        }, 20000);
    }

    @Test
    public void authorizationCheckSchedulesRefreshBeforeTokenExpiry() throws Exception {
        start();
        // lastNotifyTime is compared with SystemClock.elapsedRealtime, so it is a deadline on that
        // clock.
        Services.await(() -> service.lastNotifyTime > 0, 10000);
        long left = service.lastNotifyTime - SystemClock.elapsedRealtime();
        // The remaining time must be more than 25 s and at most 300 s.
        assertTrue(left > 25000 && left <= 300000);
        assertTrue(service.mainHandler.hasCallbacks(service.refreshRunnable));
        assertTrue(service.mainHandler.hasCallbacks(service.scheduleRunnable));
        // The next check runs 25 s before the deadline (at most 60 s on) and moves the deadline.
        long deadline = service.lastNotifyTime;
        // Sixty seconds of looper time covers the next check, which the comment above places at
        // most 60 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Services.await(() -> service.lastNotifyTime > deadline, 10000);
        assertTrue(service.navigating);
    }

    @Test
    public void offlineGraphIsDownloadedForTheRoute() throws Exception {
        start();
        File graphs = new File(app.getFilesDir(), "offline-routing-graphs");
        // The test waits for progressState.cancelled before counting files under the graph
        // directory.
        Services.await(() -> service.progressState.cancelled, 20000);
        assertTrue(countFiles(graphs) > 0);
    }

    private static int countFiles(File dir) {
        File[] files = dir.listFiles();
        int n = 0;
        // Counts files recursively; a missing or unreadable directory gives null from listFiles
        // and counts as 0.
        if (files != null) for (File f : files) n += f.isDirectory() ? countFiles(f) : 1;
        return n;
    }

    @Test
    public void backgroundOnlineCheckKeepsTheChosenRoute() throws Exception {
        start();
        // The reference is kept so the final check can compare by identity, not by value.
        ZallenoRoute chosen = service.activeRoute;
        // Guidance off, so no prompt being spoken holds the check back (TTS playback has no fixed end here).
        service.setGuidanceEnabled(false);
        File log = new File(app.getFilesDir(), "location-diagnostics/current.jsonl");
        int[] step = {0};
        Services.await(() -> {
            // Creep along 中心大道, well short of the turn (a cue ahead holds the check back).
            // These fixes come milliseconds apart, not a second: guidance catches up with each
            // before time moves on, and none comes while a check is in flight, since a check is
            // refused while the guidance state lags the last fix.
            if (!service.checkState.pending) {
                // Each fix moves only 0.000005° of longitude east, so the car stays well short of
                // the turn at node 24.
                drive(21.6762, 100.0226 + step[0]++ * 0.000005, 90f);
                Navigator navigator = service.navigator;
                // Up to 200 rounds, each an idle plus a 5 ms park, wait until the navigator's
                // current fix timestamp equals the last sample's recorded time, meaning guidance
                // has taken in this fix.
                for (int i = 0; i < 200 && (navigator.currentState == null || navigator.lastSample == null
                        || navigator.currentState.progress.fix.timestampMillis != navigator.lastSample.getRecordedAtMillis()); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return readOrEmpty(log).contains("联网路线有变化，保留当前选定路线和播报进度");
        }, 30000);
        assertEquals(ConnectionState.ONLINE, service.checkState.state);
        assertFalse(service.offline);
        // The same route object must still be active; a route from the online result would be a
        // different instance.
        assertTrue(chosen == service.activeRoute);
    }

    @Test
    public void runningJourneyLeavesResumeFile() throws Exception {
        start();
        File file = new File(app.getFilesDir(), "interrupted-navigation.json");
        Services.await(file::exists, 10000);
        // The loader reads the file back as the app does on resume.
        SavedNavigationState saved = (SavedNavigationState) new SavedSessionLoader(file, app, Services.baseUrl(), "town").call();
        assertNotNull(saved);
        assertEquals(21.6775, saved.destination.getLatitude(), 1e-9);
        assertEquals("示例目的地", saved.state.region);
    }

    @Test
    public void diagnosticsLogRecordsLifecycle() throws Exception {
        start();
        File log = new File(app.getFilesDir(), "location-diagnostics/current.jsonl");
        // The "starting" stage is written before "running", so once "running" is present
        // "starting" must be present too.
        Services.await(() -> readOrEmpty(log).contains("\"stage\":\"running\""), 10000);
        assertTrue(readOrEmpty(log).contains("\"stage\":\"starting\""));
    }

    private static String readOrEmpty(File file) {
        // A missing or unreadable file reads as empty, so the polling loops simply poll again.
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void lostNetworkSwitchesToOffline() throws Exception {
        start();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
        // An empty capability set means the active network has no internet.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), none);
        // The callbacks are invoked by hand, since changing capabilities on the shadow does not
        // call them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(manager.getActiveNetwork());
        }
        // Runs the work the callbacks posted to the main looper before checking the state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.offline);
        assertEquals(ConnectionState.OFFLINE, service.checkState.state);
    }

    @Test
    public void rerouteWithoutNetworkUsesOfflineGraph() throws Exception {
        start();
        // The offline graph must be on disk before the network is dropped, or the reroute would
        // have nothing to plan over.
        Services.await(() -> service.progressState.cancelled, 20000);
        ZallenoRoute planned = service.activeRoute;
        // The network drops: the service finds no internet, so the reroute cannot go online.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        File log = new File(app.getFilesDir(), "location-diagnostics/current.jsonl");
        int[] step = {0};
        Services.await(() -> {
            // Off the route: north along 市场街 from node 23, where the route goes east.
            drive(21.6764 + Math.min(step[0]++, 10) * 0.0001, 100.0223, 0f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The diagnostics line that records the route source as offline marks the reroute as
            // done.
            return readOrEmpty(log).contains("\"stage\":\"route-source\",\"message\":\"offline\"");
        }, 30000);
        // Planned over the downloaded graph: on north along 市场街 to node 33, then east on 北街.
        assertTrue(service.activeRoute != planned);
        // Geometry index 1 is the turn at node 33, where the new route leaves the northbound
        // street.
        ZallenoLatLng turn = service.activeRoute.getGeometry().get(1);
        assertEquals(21.6775, turn.getLatitude(), 1e-6);
        assertEquals(100.0223, turn.getLongitude(), 1e-6);
    }

    @Test
    public void cancelledCallDoesNotTriggerOfflineReroute() {
        // As LocalRecordStore.requestRoute wraps a failed online reroute: a call cancelled by its
        // CancelToken is not a network failure, a socket timeout is.
        assertFalse(OfflineRouteCache.isRetryable(new IllegalStateException("x", new InterruptedIOException("Cancelled"))));
        assertTrue(OfflineRouteCache.isRetryable(new IllegalStateException("x", new SocketTimeoutException("Read timed out"))));
    }

    @Test
    public void routePreferenceChoosesFastestOrShortestReroute() throws Exception {
        // The device is online (Robolectric's default network has no internet capability).
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Adding the internet capability makes the service treat the device as online, so the
        // reroute is requested online.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), internet);
        // Node 22 to node 42: the fastest way runs round 西环路, the shortest up 学府路 and 市场街.
        ZallenoRoute fastest = rerouteWith("TIME"), shortest = rerouteWith("DISTANCE");
        // Time and distance rank the two routes in opposite orders, which shows the policy passed
        // to prepareRoute reached the request.
        assertTrue(fastest.getDurationSeconds() < shortest.getDurationSeconds());
        assertTrue(shortest.getDistanceMeters() < fastest.getDistanceMeters());
    }

    /** A journey prepared with the caller's driving policy, then rerouted online from node 22 to node 42. */
    private ZallenoRoute rerouteWith(String policy) throws Exception {
        ZallenoRoute route = NavigationForegroundServiceTest.route();
        ZallenoLatLng destination = new ZallenoLatLng(21.6791, 100.0210);
        service.startJourney(Services.baseUrl(), "town", route, destination, "示例目的地", null, new JourneyCallback(5));
        // The policy string goes in the same position where the other tests pass "TIME".
        service.prepareRoute(Services.baseUrl(), "town", route, "示例目的地", policy, null, NavigationForegroundServiceTest.VERSION);
        // Requests a reroute from node 22 directly, without starting guidance.
        service.navigator.requestRoute(new ZallenoLatLng(21.6762, 100.0210), destination, null, true);
        // Compared by reference: the wait ends once any new route object replaces the prepared
        // one.
        Services.await(() -> service.activeRoute != route, 10000);
        return service.activeRoute;
    }

    @Test
    public void statusWidgetShowsServiceStateAndStops() throws Exception {
        start();
        NavigationStatusView view = new NavigationStatusView(app);
        view.setNavigationService(service);
        // Attaching the view to a live activity's window lets it bind to the service and draw.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getStatusText(), view.statusText.getText().toString());
        assertTrue(view.stopButton.isEnabled());
        // The stop button stops the service itself, and the view then shows the ended status.
        view.stopButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.navigating);
        assertEquals("导航已结束", view.statusText.getText().toString());
    }

    @Test
    public void overlayCardShowsOutsideTheApp() throws Exception {
        // Overlay permission is granted before the journey starts.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        // With the app no longer in front, the live card is shown as an overlay window.
        service.setAppInFront(false);
        assertNotNull(service.liveCard.overlay.overlayView);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(android.view.WindowManager.class));
        // Exactly one view is attached through the window manager, which is the overlay.
        assertEquals(1, windows.getViews().size());
        assertFalse(service.liveCard.overlay.titleView.getText().toString().isEmpty());
    }
}
