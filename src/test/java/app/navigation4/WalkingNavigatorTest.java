package app.navigation4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.geo2.LatLng2;
import app.guidance.RouteSummary;
import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.route2.RouteResult;
import app.storage.NavInstructions;
import cn.zalleno.examples.general.NavigationExamplesTest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Services;

/**
 * Walking guidance on its own: a walking route planned on the replacement server, then fixes
 * along it, off it and at its end, and silence.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkingNavigatorTest {
    static final LatLng2 ORIGIN = new LatLng2(21.67623, 100.02228);
    static final LatLng2 DESTINATION = new LatLng2(21.6775, 100.024);
    private final Recorder events = new Recorder();
    private WalkingNavigator navigator;

    static final class Recorder implements NavigationListener {
        int matched, resets, stops;
        ServiceException error;
        RouteSummary last;
        int updates;

        @Override public void onReset() { resets++; }
        @Override public void onDeviceError(String message) { }
        @Override public void onMatched(RouteResult plan) { matched++; }
        @Override public void onLocationUpdate(RouteSummary status) { last = status; updates++; }
        @Override public void onResponse(ServiceException e) { error = e; }
        @Override public void onStop() { stops++; }
    }

    /** The service client as NavigationExamplesActivity builds it after the key check. */
    @Before
    public void plan() throws Exception {
        Services.start();
        Context context = RuntimeEnvironment.getApplication();
        NavigationExamplesTest.useTestKey(context);
        String base = Services.baseUrl();
        MapServiceClient client = new MapServiceClient(base, "town", BaseSingleton.createTokenProvider(context, base, "town"), null);
        navigator = new WalkingNavigator(context, client);
        navigator.listener = events;
        navigator.planRoute(ORIGIN, DESTINATION);
        Services.await(() -> events.matched > 0 || events.error != null, 60000);
        assertEquals(null, events.error);
    }

    @After
    public void close() {
        navigator.close();
    }

    private List<LatLng2> path() {
        return navigator.plan.routes.get(0).summary.path;
    }

    /** A fresh 5 m fix, then the main looper runs until its status has come back. */
    private void walk(double latitude, double longitude) throws Exception {
        walk(latitude, longitude, 0);
    }

    /** The guidance compares fix times with the wall clock, which Robolectric does not move. */
    private void walk(double latitude, double longitude, long ageMillis) throws Exception {
        int seen = events.updates;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis() - ageMillis);
        navigator.onLocationChanged(location);
        Services.await(() -> events.updates > seen, 5000);
    }

    /** Fixes every 10 m along the planned path, from its start up to the given fraction. */
    private void walkAlong(double fraction) throws Exception {
        List<LatLng2> path = path();
        for (int i = 1; i < path.size(); i++) {
            LatLng2 a = path.get(i - 1), b = path.get(i);
            double meters = Math.hypot((b.latitude - a.latitude) * 111_195, (b.longitude - a.longitude) * 111_195 * Math.cos(Math.toRadians(a.latitude)));
            int n = Math.max(1, (int) (meters / 10));
            for (int k = 0; k < n; k++) {
                if ((i - 1 + (double) k / n) / (path.size() - 1) > fraction) return;
                walk(a.latitude + (b.latitude - a.latitude) * k / n, a.longitude + (b.longitude - a.longitude) * k / n);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
        }
    }

    @Test
    public void fixesAlongRouteGiveProgress() throws Exception {
        navigator.startNavigation(true);
        assertTrue(navigator.active);
        walk(ORIGIN.latitude, ORIGIN.longitude);
        double atStart = events.last.remainingMeters;
        walkAlong(0.5);
        assertTrue(events.last.valid);
        assertFalse(events.last.offRoute);
        assertTrue(events.last.traveledMeters > 0);
        assertTrue(events.last.remainingMeters + " < " + atStart, events.last.remainingMeters < atStart);
        assertTrue(navigator.hasFreshFix());
    }

    @Test
    public void leavingRouteReplansFromLastFix() throws Exception {
        navigator.startNavigation(true);
        walk(ORIGIN.latitude, ORIGIN.longitude);
        // About 35 m south of the start: a re-route needs three such fixes over 5 s of wall time.
        long end = System.currentTimeMillis() + 8000;
        while (events.resets == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            walk(ORIGIN.latitude - 0.0003, ORIGIN.longitude);
        }
        assertTrue(events.last.offRoute);
        assertEquals(1, events.resets);
        // The new plan comes from the server and guidance carries on along it.
        Services.await(() -> events.matched == 2, 60000);
        assertTrue(navigator.active);
        assertFalse(navigator.arrived);
    }

    @Test
    public void reachingEndStopsGuidance() throws Exception {
        navigator.startNavigation(true);
        walkAlong(1.0);
        LatLng2 end = path().get(path().size() - 1);
        for (int i = 0; i < 3 && events.stops == 0; i++) {
            walk(end.latitude, end.longitude);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(1, events.stops);
        assertTrue(events.last.arrived);
        assertFalse(navigator.active);
    }

    @Test
    public void silenceMarksSignalUnstable() throws Exception {
        navigator.startNavigation(true);
        // A fix already 7 s old, so the 8 s of silence run out about a second later.
        walk(ORIGIN.latitude, ORIGIN.longitude, 7000);
        assertTrue(events.last.valid);
        int before = events.updates;
        // The once-a-second check (RefreshTask 8), first run 8 s after the start, reports the kept
        // progress with every flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Services.await(() -> navigator.signalUnstable, 5000);
        assertTrue(navigator.unstableAnnounced);
        assertEquals(before + 1, events.updates);
        assertFalse(events.last.valid);
        assertFalse(navigator.hasFreshFix());
        // A new fix brings guidance back.
        walk(ORIGIN.latitude, ORIGIN.longitude);
        assertTrue(events.last.valid);
        assertTrue(navigator.hasFreshFix());
    }

    /** The spoken texts of walking guidance in the languages the SDK ships, else in Chinese. */
    @Test
    public void guidanceTextsTranslateOrFallBackToChinese() {
        String arrived = "已到达目的地附近，导航结束";
        assertEquals("You have arrived. Navigation ended.", NavInstructions.translateInstruction("en-US", arrived));
        assertEquals("ခရီးဆုံးသို့ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", NavInstructions.translateInstruction("my_MM", arrived));
        assertEquals("Route updated.", NavInstructions.lookupTranslation("en", "线路已修改"));
        assertEquals(arrived, NavInstructions.translateInstruction("zh-CN", arrived));
        // The walking signal notice has no table entry: it stays in Chinese.
        assertEquals("定位信号不稳定，请留意周围环境。", NavInstructions.translateInstruction("en-US", "定位信号不稳定，请留意周围环境。"));
        assertEquals("", NavInstructions.lookupTranslation("my-MM", null));
    }
}
