package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import cn.zalleno.examples.general.NavigationExamplesTest;
import testsupport.Services;

/** The location client on the platform source, fed through Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    Application app;
    LocationClient client;
    final List<LocationFix> fixes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        client = new LocationClient(app);
        client.setCallback(fixes::add);
    }

    @After
    public void tearDown() {
        client.destroy();
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * One request interval later (the platform passes on at most one fix per interval), a GPS fix
     * taken timeOffsetMs from now, then the main looper runs.
     */
    void fix(double lat, double lng, float accuracy, long timeOffsetMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(client.options.interval));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() + timeOffsetMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // The platform thread hands the fix to the main looper.
        shadowOf(((LocationHolder) client.platform).activeListener.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void platformFixReachesCallback() {
        grant();
        client.start();
        fix(21.6762, 100.0223, 8, 0);
        assertEquals(1, fixes.size());
        LocationFix fix = fixes.get(0);
        assertEquals(0, fix.errorCode);
        assertEquals(21.6762, fix.latitude, 1e-9);
        assertEquals(100.0223, fix.longitude, 1e-9);
        assertEquals("gps", fix.provider);
        assertTrue(client.active);
    }

    @Test
    public void deniedPermissionReportsErrorAndStops() {
        client.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.get(0).errorCode);
        assertFalse(client.active);
    }

    @Test
    public void providersOffReportError() {
        grant();
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        client.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fixes.get(0).errorCode);
    }

    @Test
    public void silenceTimesOut() {
        grant();
        client.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15_100));
        assertEquals(3, fixes.get(0).errorCode);
        assertTrue(client.active);
    }

    @Test
    public void fixesCoarserThanRequestedTimeOutAsAccuracyError() {
        grant();
        LocationRequest request = new LocationRequest();
        request.accuracy = 20f;
        client.setOptions(request);
        client.start();
        fix(21.6762, 100.0223, 120, 0);
        assertTrue(fixes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15_100));
        assertEquals(7, fixes.get(0).errorCode);
    }

    @Test
    public void jumpFarAwayIsRejected() {
        grant();
        client.start();
        fix(21.6762, 100.0223, 8, -1000);
        // 5 km one second later: beyond any speed the filter allows.
        fix(21.7212, 100.0223, 8, 0);
        assertEquals(1, fixes.size());
        assertEquals("jump", client.filter.label);
    }

    @Test
    public void singleFixDeliversMostAccurateOfWindow() {
        grant();
        LocationRequest request = new LocationRequest();
        request.singleFix = true;
        request.setInterval(1000);
        client.setOptions(request);
        client.start();
        // Within the 3 s best-fix window: a good fix, then a poorer one.
        fix(21.6762, 100.0223, 10, -1000);
        fix(21.6762, 100.0224, 40, 0);
        assertTrue(fixes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertEquals(1, fixes.size());
        assertEquals(10f, fixes.get(0).accuracy, 0);
        assertFalse(client.active);
    }

    @Test
    public void revokedConsentStopsWithError() {
        grant();
        client.start();
        fix(21.6762, 100.0223, 8, 0);
        client.setConsent(false);
        assertEquals(6, fixes.get(1).errorCode);
        assertFalse(client.active);
        assertNull(((LocationHolder) client.platform).activeListener);
    }

    /** A game-rotation-vector reading: the device turned to this azimuth (degrees), level. */
    void azimuth(Sensor sensor, double degrees) {
        double half = Math.toRadians(-degrees) / 2;
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(event);
    }

    @Test
    public void headingFollowsRotationSensorCalibratedByCourse() {
        grant();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        LocationRequest request = new LocationRequest();
        request.enableHeading = true;
        client.setOptions(request);
        client.start();
        // Walking east at 5 m/s with the phone turned to 80°: three course samples in a row.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(client.options.interval));
            azimuth(sensor, 80);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(21.6762); l.setLongitude(100.0223 + i * 0.0001); l.setAccuracy(8);
            l.setBearing(90); l.setSpeed(5);
            // Half a second apart (a fix no later than the last is out of order), within 2 s of the clock.
            l.setTime(System.currentTimeMillis() - (2 - i) * 500L);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
            shadowOf(((LocationHolder) client.platform).activeListener.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, fixes.size());
        // The phone turns 20° further: the heading keeps the 10° offset to the course.
        azimuth(sensor, 100);
        assertEquals(110, client.getHeading(), 0.5);
        // A stale sensor reading (over 250 ms) gives no heading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Double.isNaN(client.getHeading()));
    }

    @Test
    public void addressFollowsFixThroughRegeo() throws Exception {
        Services.start();
        NavigationExamplesTest.useTestKey(app);
        grant();
        LocationRequest request = new LocationRequest();
        request.resolveAddress = true;
        client.setOptions(request);
        client.start();
        fix(21.6762, 100.0223, 8, 0);
        // The fix goes out at once with the address pending, then again with the server's answer.
        assertEquals("pending", fixes.get(0).state);
        Services.await(() -> fixes.size() > 1, 20000);
        LocationFix resolved = fixes.get(1);
        assertTrue(resolved.state, resolved.state.equals("complete") || resolved.state.equals("no_data"));
        assertFalse(((String) resolved.source.data).isEmpty());
        assertEquals(21.6762, resolved.latitude, 1e-9);
        // A fix nearby within the minute reuses the cached address without a second lookup.
        fix(21.6763, 100.0223, 8, 0);
        assertEquals(resolved.source, fixes.get(fixes.size() - 1).source);
        assertFalse(client.addressResolver.busy);
    }
}
