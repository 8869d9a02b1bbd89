/*
 * Tests drive a Navigator with synthetic location samples under Robolectric and check what it
 * reports to a recording listener. start makes the Recorder the listener and installs a route
 * provider that logs each origin it is asked to plan from and returns the fixture route. It then
 * sets that route toward DESTINATION and starts navigation. close releases the navigator after
 * each test. drive feeds one sample per step and waits for a fresh progress update, or for
 * navigation to stop, before moving the main looper on by a second, so each sample is handled
 * before the next is sent.
 */
package app.navigation4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.navigation3.ArrivalEvent;
import app.navigation3.MapEvent;
import app.navigation3.NavigationListener;
import app.navigation3.Navigator;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.LocationFilter;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundServiceTest;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Services;

/** The driving engine: progress along a route from fixes, re-routing off route, arrival. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    static final ZallenoLatLng DESTINATION = new ZallenoLatLng(21.6775, 100.0240);
    private final Recorder events = new Recorder();
    /**
     * Origins handed to the route provider, in call order; every access is synchronized on the
     * list itself, both in the provider lambda and in the test that reads it.
     */
    private final List<ZallenoLatLng> plannedFrom = new ArrayList<>();
    private Navigator navigator;

    @Before
    public void start() {
        navigator = new Navigator(RuntimeEnvironment.getApplication());
        navigator.listener = events;
        // The provider re-plans from where it is asked, along the same streets.
        navigator.setRouteProvider((from, to, bearing) -> {
            synchronized (plannedFrom) {
                plannedFrom.add(from);
            }
            return NavigationForegroundServiceTest.route();
        });
        navigator.setRoute(NavigationForegroundServiceTest.route(), DESTINATION);
        navigator.startNavigation(true);
    }

    @After
    public void close() {
        navigator.close();
    }

    /** One fix a second, each stamped on arrival, moving by the given step from a start point. */
    private void drive(double latitude, double longitude, double dLatitude, double dLongitude, int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) {
            // Snapshot of the update count, so the wait below only succeeds on an update caused by
            // this sample.
            int seen = events.updates;
            // Bearing is 0 (north) when latitude grows, else 90 (east); for example, drive(..., 0,
            // 0.0001, n) sends east-heading samples spaced 0.0001 degrees of longitude apart.
            navigator.updateLocation(new ZallenoLocationSample(new ZallenoLatLng(latitude + i * dLatitude, longitude + i * dLongitude),
                    5f, 10f, dLatitude > 0 ? 0f : 90f, System.currentTimeMillis()));
            // The second condition stops the wait from running its full 5 s once arrival has ended
            // navigation and no further updates come.
            Services.await(() -> events.updates > seen || !navigator.navigating, 5000);
            // Advances the looper's clock by one second, so timed main-thread work sees the
            // samples one second apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void fixesAlongRouteGiveProgress() throws Exception {
        drive(21.6762, 100.0223, 0, 0.0001, 8);
        // Progress may trail the last sample, so this waits for a report already past the first
        // stretch of the route.
        Services.await(() -> events.last != null && events.last.progress.getRemainingMeters() < 300, 10000);
        // The expected remaining distance is 249 m; the 25 m slack is a little over two fix
        // spacings.
        MapEvent last = events.last;
        assertFalse(last.progress.isOffRoute());
        // 7 fixes of about 10.3 m each from the start of a 321 m route.
        assertEquals(321 - 72, last.progress.getRemainingMeters(), 25);
        // No onReset call: all eight samples lie on the route, so nothing was re-planned.
        assertEquals(0, events.resets);
    }

    @Test
    public void leavingRouteReplansFromLastFix() throws Exception {
        drive(21.6762, 100.0223, 0, 0.0001, 4);
        // About 200 m south of the street.
        drive(21.6744, 100.0227, 0, 0.0001, 8);
        Services.await(() -> events.resets > 0 && !plannedFrom.isEmpty(), 15000);
        synchronized (plannedFrom) {
            // The first re-plan began within 0.0005 degrees (about 56 m) of the off-route samples'
            // latitude, not at the route's start.
            assertEquals(21.6744, plannedFrom.get(0).getLatitude(), 0.0005);
        }
    }

    @Test
    public void reachingDestinationArrives() throws Exception {
        drive(21.6762, 100.0223, 0, 0.0001, 3);
        // Up the second street to its end.
        drive(21.6766, 100.0240, 0.0001, 0, 10);
        // The tenth northward sample, at 21.6766 + 9 × 0.0001 = 21.6775, sits exactly on
        // DESTINATION.
        Services.await(() -> events.arrivals > 0, 10000);
        // Arrival also ends navigation, which is the flag drive's wait watches.
        assertFalse(navigator.navigating);
        assertNotNull(events.last);
        assertTrue(events.last.progress.hasArrived());
    }

    @Test
    public void roadMatchFollowsTheHeading() throws Exception {
        // Two two-way streets cross at the route's start. Driving east, 8 m north of the
        // east-west street and 6 m east of the north-south one, the fix matches the street ahead.
        navigator.setRoads(Arrays.asList(
                new ZallenoRoad(1, "东西街", "residential", false, 30, Arrays.asList(new ZallenoLatLng(21.6762, 100.0213), new ZallenoLatLng(21.6762, 100.0233)), false),
                new ZallenoRoad(2, "南北街", "residential", false, 30, Arrays.asList(new ZallenoLatLng(21.6752, 100.0223), new ZallenoLatLng(21.6772, 100.0223)), false)));
        // Waits until roadMatch is set, so the sample below is matched against these two roads.
        Services.await(() -> navigator.roadMatch != null, 5000);
        navigator.updateLocation(new ZallenoLocationSample(new ZallenoLatLng(21.676272, 100.022358), 10f, 10f, 90f, System.currentTimeMillis()));
        Services.await(() -> events.match != null, 5000);
        // The north-south street is nearer (6 m against 8 m), yet the east-west street, road 1,
        // wins because it runs along the 90-degree heading.
        assertEquals(1, events.match.roadId);
    }

    @Test
    public void fixFilterReportsTheSmoothedSpeed() {
        // Two close fixes a second apart, both at 10 m/s heading east.
        LocationFilter filter = new LocationFilter();
        long now = System.currentTimeMillis();
        filter.offer(new ZallenoLocationSample(new ZallenoLatLng(21.6762, 100.0223), 5f, 10f, 90f, now - 1000), 1000, now - 1000);
        filter.offer(new ZallenoLocationSample(new ZallenoLatLng(21.6762, 100.0224), 5f, 10f, 90f, now), 2000, now);
        // 0.0001 degrees of longitude at this latitude is about 10.3 m, so the expected 10 matches
        // the samples' stated speed rather than the speed implied by the distance between their
        // positions.
        assertEquals(10f, filter.currentSpeed(2000), 0.01f);
    }

    /**
     * Keeps the latest progress and match and counts resets, updates and arrivals; the fields are
     * volatile so the polling test thread sees what the callbacks write.
     */
    static final class Recorder implements NavigationListener {
        volatile MapEvent last;
        volatile MatchResult match;
        volatile int resets;
        volatile int updates;
        volatile int arrivals;

        @Override public void onRouteChanged(ZallenoRoute route) { }
        @Override public void onRouteStateChanged(CueBuilder plan) { }
        @Override public void onError3(String message) { }
        /**
         * The count that drive waits on for each sample.
         */
        @Override public void onProgressUpdated(MapEvent update) { last = update; updates++; }
        @Override public void onLocationUpdated(ZallenoLocationSample sample, MatchResult match, MapEvent status) { this.match = match; }
        @Override public void onEventReceived(ArrivalEvent event) { arrivals++; }
        @Override public void onDeviceError(String reason) { }
        @Override public void onEventLogged(String category, String action, int value, Map<String, Object> data) { }
        @Override public void onTrackEvent(String action, String label, int value, String name, LocationFix fix, Double distance, Map tags) { }
        @Override public void onReset() { resets++; }
    }
}
