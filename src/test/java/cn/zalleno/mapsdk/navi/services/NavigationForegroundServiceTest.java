/*
 * Drives the foreground navigation service under Robolectric through the demo's handover,
 * startJourney then prepareRoute then requestStart, and feeds the recorded start intent back
 * through startCommand. The test then polls the main looper until the navigator reports
 * navigating. Each test gets a fresh service from create() and destroys it afterwards, with the
 * local map service running and a test key installed first. The tests check the foreground
 * notification and wake lock, guidance after a fix, the stop action, the cached route, a refused
 * key, and a start intent that arrives after a stop.
 */
package cn.zalleno.mapsdk.navi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.navigation4.R;
import app.navigation4.RouteCache;
import cn.zalleno.examples.general.NavigationExamplesTest;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import support.JourneyCallback;
import testsupport.Services;

/** The foreground navigation service: a journey started as the demo starts it, its notification and stop. */
@RunWith(RobolectricTestRunner.class)
public class NavigationForegroundServiceTest {
    /**
     * Passed as the last argument to prepareRoute, and reused by NavigationServiceJobsTest so both
     * classes prepare routes the same way.
     */
    static final String VERSION = "2026.12-1";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NavigationForegroundService> controller;
    private NavigationForegroundService service;

    /** Town nodes 23 → 24 → 34 of the replacement data set: east along a street, then north. */
    public static ZallenoRoute route() {
        // The step lengths 176 and 145 add up to the route total of 321, and the final zero-length
        // step points at geometry index 2, the last of the three points.
        return new ZallenoRoute(Arrays.asList(new ZallenoLatLng(21.6762, 100.0223), new ZallenoLatLng(21.6762, 100.0240),
                new ZallenoLatLng(21.6775, 100.0240)),
                Arrays.asList(new ZallenoRouteStep("沿路直行", 176, 0), new ZallenoRouteStep("左转", 145, 1),
                        new ZallenoRouteStep("到达目的地", 0, 2)), 321, 60);
    }

    @Before
    public void create() throws Exception {
        // Must run before the service exists; Services.start only launches the server the first
        // time, but it installs the keystore provider and trust on every call.
        Services.start();
        NavigationExamplesTest.useTestKey(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // create() runs only onCreate, so nothing navigates until a start intent is delivered.
        controller = Robolectric.buildService(NavigationForegroundService.class).create();
        service = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** The journey as ServiceActionTask 2 hands it over: startJourney, prepareRoute, requestStart. */
    private Intent prepareAndRequestStart() {
        ZallenoRoute route = route();
        // The destination given here is the route's last point.
        service.startJourney(Services.baseUrl(), "town", route, new ZallenoLatLng(21.6775, 100.0240), "示例目的地", null, new JourneyCallback(5));
        service.prepareRoute(Services.baseUrl(), "town", route, "示例目的地", "TIME", null, VERSION);
        // requestStart only asks for the service to be started; the shadow application records
        // that intent instead of delivering it, so the test must pass it on.
        service.requestStart();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("cn.zalleno.maps.START_NAVIGATION", start.getAction());
        return start;
    }

    private void start() throws Exception {
        // Delivers the recorded intent as start id 1; guidance begins only after this.
        controller.withIntent(prepareAndRequestStart()).startCommand(0, 1);
        Services.await(() -> service.navigator.navigating, 30000);
    }

    @Test
    public void startPostsForegroundNotificationAndGuides() throws Exception {
        start();
        // The id under which the service posted its foreground notification.
        assertEquals(4817, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals("结束导航", notification.actions[0].title.toString());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("zalleno-navigation-live"));
        // pendingStart is cleared once the start intent has been handled.
        assertFalse(service.pendingStart);
        assertTrue(service.isActive());
        // The wake lock is held while guiding; stopActionEndsJourney checks that it is released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gpsFixesAdvanceGuidance() throws Exception {
        start();
        Services.await(() -> {
            // The fix is re-sent on each poll because guidance may not be ready for the first
            // ones; longitude 100.0226 lies between the first two route points, on their latitude.
            NavigationExamplesTest.fix(21.6762, 100.0226);
            return service.getStatusText().contains(" · 剩余 ");
        }, 20000);
        assertFalse(service.getCurrentProgress().isOffRoute());
    }

    @Test
    public void stopActionEndsJourney() throws Exception {
        start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Action 0 is the stop action whose title the first test checks; its saved intent is
        // replayed as start id 2.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(service.navigating);
        assertFalse(service.navigator.navigating);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("导航已结束", service.getStatusText());
        // The static instance reference is cleared once the service has stopped.
        assertNull(NavigationForegroundService.currentInstance);
    }

    @Test
    public void preparedRouteIsCachedEncrypted() throws Exception {
        // No startCommand is sent, so the cache write comes from prepareRoute alone.
        prepareAndRequestStart();
        ZallenoRoute route = route();
        Services.await(() -> RouteCache.load(app, Services.baseUrl(), "town", route) != null, 10000);
        assertEquals("示例目的地", RouteCache.load(app, Services.baseUrl(), "town", route).region);
    }

    @Test
    public void refusedKeyEndsJourneyAndDropsCache() throws Exception {
        // The sign-in refuses a blank key, so the authorization check gets a rejected token.
        NavigationExamplesTest.useKey(app, "");
        try {
            Intent start = prepareAndRequestStart();
            // Waiting for the cache write first means the null at the end proves the entry was
            // removed, not merely never written.
            Services.await(() -> RouteCache.load(app, Services.baseUrl(), "town", route()) != null, 10000);
            controller.withIntent(start).startCommand(0, 1);
            Services.await(() -> !service.navigating, 30000);
        } finally {
            // Restores the key before the assertions, even if a wait times out.
            NavigationExamplesTest.useTestKey(app);
        }
        assertEquals("导航授权已失效，请联系管理员", service.getStatusText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(RouteCache.load(app, Services.baseUrl(), "town", route()));
    }

    @Test
    public void staleStartIntentIsIgnored() {
        Intent start = prepareAndRequestStart();
        // Stops before the start intent arrives, which leaves that intent stale.
        service.stopNavigation();
        controller.withIntent(start).startCommand(0, 1);
        assertFalse(service.navigating);
        // A null notification means the stale intent never brought the service to the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
