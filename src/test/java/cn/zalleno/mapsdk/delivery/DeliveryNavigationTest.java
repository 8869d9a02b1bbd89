package cn.zalleno.mapsdk.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import app.delivery.ui.DeliveryOrderInfo;
import app.geo2.LatLng2;
import app.maps.core.BaseSingleton;

import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Services;

/**
 * The delivery navigation page (DeliveryNavigationActivity) with its bound DeliveryNavigationService,
 * against the replacement map service; fixes come through Robolectric's LocationManager. The town's
 * 中心大道 runs east from (21.6762, 100.0223) to 人民路, which leads north to the destination.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryNavigationTest {
    static final double DEST_LAT = 21.6775, DEST_LNG = 100.024;
    Application app;
    DeliveryNavigationService service;
    final List<ActivityController<?>> opened = new ArrayList<>();
    final List<String> codes = new ArrayList<>();
    final ResultReceiver receiver = new ResultReceiver(null) {
        @Override protected void onReceiveResult(int resultCode, Bundle data) { codes.add(data.getString("code")); }
    };

    @Before
    public void setUp() throws Exception {
        Services.start();
        app = RuntimeEnvironment.getApplication();
        // The key check stays in force; the test app is given a test key as a user's sdk.properties would.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cn.zalleno.maps.API_KEY", "test-key");
        // The system's part in bindService: the service is created and hands out its binder.
        service = Robolectric.buildService(DeliveryNavigationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeliveryNavigationService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) if (!((Activity) c.get()).isDestroyed()) c.pause().stop().destroy();
        service.onDestroy();
        // A new process: the shared tracker and default client held by statics go with the old one.
        MarkerArt.locationTracker = null;
        BaseSingleton.instance = null;
        NavigationForegroundService.currentInstance = null;
    }

    static Intent intent(String taskId, DeliveryPoint point) {
        DeliveryOrderInfo info = DeliveryNaviParams.builder();
        info.contact = taskId;
        info.point = point;
        info.vehicleType = DeliveryVehicleType.CAR;
        return new Intent(RuntimeEnvironment.getApplication(), DeliveryNavigationActivity.class)
                .putExtra("cn.zalleno.delivery.PARAMS", new DeliveryNaviParams(info, 0));
    }

    DeliveryNavigationActivity open(Intent intent) throws Exception {
        ActivityController<DeliveryNavigationActivity> c = Robolectric.buildActivity(DeliveryNavigationActivity.class,
                intent.putExtra("cn.zalleno.delivery.ERROR_RECEIVER", receiver));
        opened.add(c);
        DeliveryNavigationActivity page = c.setup().get();
        try {
            if (page.naviParams != null) Services.await(() -> page.map != null && page.routeDataReady, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("page not ready: " + page.infoPanel.subtitleText.getText() + " " + codes, e);
        }
        return page;
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix heading east at 8 m/s, then the main looper runs for stepMs. */
    void fix(double lat, double lng, long stepMs) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8); l.setSpeed(8); l.setBearing(90);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
    }

    /** Fixes at the start until the route is planned and the service asked to start, then the system starts it. */
    void startGuidance(DeliveryNavigationActivity page) throws Exception {
        for (int i = 0; i < 100 && !service.isActive(); i++) fix(21.6762, 100.0223, 100);
        assertTrue("service started", service.isActive());
        Intent start = null;
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (started.getAction() != null) start = started;
        service.onStartCommand(start, 0, 1);
        for (int i = 0; i < 20; i++) fix(21.6762, 100.0224 + i * 0.00004, 100);
    }

    static TextView text(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)
                && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = text(((ViewGroup) view).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * The page opens for the order's destination (the intent MainActivity's 内置导航 sends,
     * which MainActivityTest checks) and waits for a fix.
     */
    @Test
    public void pageOpensWithDestinationAndWaitsForFix() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        Marker destination = page.map.map.getMarkers().get(0);
        assertEquals(DEST_LAT, destination.getPosition().getLatitude(), 1e-9);
        assertEquals(DEST_LNG, destination.getPosition().getLongitude(), 1e-9);
        assertNotNull(text(page.infoPanel, "准备出发"));
        assertNotNull(text(page.infoPanel, "正在获取准确位置"));
    }

    /** The page takes its fixes from the shared tracker; closing the page stops the platform updates. */
    @Test
    public void closingPageStopsSharedTracker() throws Exception {
        grant();
        ActivityController<DeliveryNavigationActivity> controller = Robolectric.buildActivity(
                DeliveryNavigationActivity.class, intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        DeliveryNavigationActivity page = controller.setup().get();
        Services.await(() -> page.routeDataReady, 20000);
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        fix(21.6762, 100.0223, 100);
        assertNotNull(page.navigationController.lastLocation);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Without parameters the failure page shows, the receiver hears NAVIGATION_INIT and its button closes. */
    @Test
    public void missingParamsShowFailurePage() throws Exception {
        DeliveryNavigationActivity page = open(new Intent(app, DeliveryNavigationActivity.class));
        View root = page.getWindow().getDecorView();
        assertNotNull(text(root, "暂时无法开启导航"));
        assertEquals(List.of("NAVIGATION_INIT"), codes);
        text(root, "返回订单页面").performClick();
        assertTrue(page.isFinishing());
    }

    /** The page asks for location once; a denial is shown and reported as LOCATION_PERMISSION. */
    @Test
    public void deniedLocationPermissionIsReported() throws Exception {
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        page.onRequestPermissionsResult(901, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("LOCATION_PERMISSION"), codes);
        assertNotNull(text(page.infoPanel, "导航需要精确位置权限"));
        assertFalse(service.isActive());
    }

    /**
     * A fresh fix plans the route, the service starts in the foreground and the
     * panel shows the remaining distance and time; the route is drawn up to the destination.
     */
    @Test
    public void freshFixPlansRouteAndStartsGuidance() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        startGuidance(page);
        assertTrue(service.navigating);
        assertTrue(page.naviParams.sameTask(service.currentParams));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("zalleno-navigation-live", notification.getChannelId());
        assertTrue(page.infoPanel.remainingDistanceText.getText().toString().matches("\\d+ 米"));
        assertTrue(page.infoPanel.remainingTimeText.getText().toString().matches("\\d+ 分钟"));
        List<Polyline> lines = page.map.map.getPolylines();
        assertEquals(2, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        LatLng last = points.get(points.size() - 1);
        assertEquals(DEST_LAT, last.getLatitude(), 1e-4);
        assertEquals(DEST_LNG, last.getLongitude(), 1e-4);
    }

    /** An order in English (MainActivity passes the app's language in name) asks the map service in English. */
    @Test
    public void englishOrderGuidesInEnglish() throws Exception {
        grant();
        DeliveryOrderInfo info = DeliveryNaviParams.builder();
        info.contact = "task-1";
        info.point = DeliveryPoint.wgs84(DEST_LAT, DEST_LNG);
        info.vehicleType = DeliveryVehicleType.CAR;
        info.name = "en";
        startGuidance(open(new Intent(app, DeliveryNavigationActivity.class)
                .putExtra("cn.zalleno.delivery.PARAMS", new DeliveryNaviParams(info, 0))));
        // Every request of the journey, reroutes too, carries its client's language.
        assertEquals("en-US", service.journeySession.language);
    }

    /** During guidance the marker shows and the camera follows it; zoom in holds the camera one level closer. */
    @Test
    public void cameraFollowsMarkerUntilZoomed() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        startGuidance(page);
        assertEquals(View.VISIBLE, page.locationMarker.getVisibility());
        LatLng2 camera = page.map.getCameraPosition().target;
        assertEquals(page.markerPosition.latitude, camera.latitude, 1e-6);
        assertEquals(page.markerPosition.longitude, camera.longitude, 1e-6);
        double zoom = page.map.getCameraPosition().zoom;
        page.infoPanel.routeView.zoomInButton.performClick();
        fix(21.6762, 100.0232, 400);
        assertEquals(zoom + 1, page.map.getCameraPosition().zoom, 1e-6);
        assertFalse(page.followCamera);
    }

    /** The overview button fits the whole route on screen and stops following. */
    @Test
    public void overviewButtonShowsWholeRoute() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        startGuidance(page);
        double south = 90, north = -90, west = 180, east = -180;
        for (LatLng p : page.map.map.getPolylines().get(0).getPoints()) {
            south = Math.min(south, p.getLatitude()); north = Math.max(north, p.getLatitude());
            west = Math.min(west, p.getLongitude()); east = Math.max(east, p.getLongitude());
        }
        double zoom = page.map.getCameraPosition().zoom;
        page.infoPanel.overviewButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        LatLng2 center = page.map.getCameraPosition().target;
        assertEquals((south + north) / 2, center.latitude, 1e-6);
        assertEquals((west + east) / 2, center.longitude, 1e-6);
        assertTrue(page.map.getCameraPosition().zoom < zoom);
        assertFalse(page.followCamera);
    }

    /** Exit during guidance stops the service and returns RESULT_OK with reason "stopped". */
    @Test
    public void exitStopsGuidanceWithResult() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        startGuidance(page);
        page.infoPanel.exitButton.performClick();
        assertFalse(service.isActive());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("stopped", result.getStringExtra("reason"));
        assertEquals("task-1", result.getStringExtra("taskId"));
        assertTrue(page.isFinishing());
    }

    /** A page for another task offers to switch; confirming ends the running guidance. */
    @Test
    public void otherTaskOffersDestinationSwitch() throws Exception {
        grant();
        startGuidance(open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG))));
        DeliveryNavigationActivity other = open(intent("task-2", DeliveryPoint.wgs84(21.6745, 100.024)));
        assertNotNull(text(other.infoPanel, "已有导航正在进行"));
        assertEquals("切换目的地", other.switchButton.getText().toString());
        other.switchButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isActive());
    }

    /** A destination the roads do not reach ends in ROUTE_CALCULATION_FAILED, shown and reported. */
    @Test
    public void unreachableDestinationReportsRouteFailure() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(22.5, 101.5)));
        for (int i = 0; i < 100 && !codes.contains("ROUTE_CALCULATION_FAILED"); i++) fix(21.6762, 100.0223, 100);
        assertEquals(List.of("ROUTE_CALCULATION_FAILED"), codes);
        assertNotNull(text(page.infoPanel, "规划失败："));
        assertFalse(service.isActive());
    }

    /** When the service cannot enter the foreground, the page's receiver hears NAVIGATION_START_FAILED. */
    @Test
    public void foregroundRefusalReachesReceiver() throws Exception {
        grant();
        shadowOf(service).setThrowInStartForeground(new SecurityException("no foreground"));
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        startGuidance(page);
        assertEquals(List.of("NAVIGATION_START_FAILED"), codes);
        assertFalse(service.isActive());
    }

    /** HOST_MODE night gives the page its dark bars. */
    @Test
    public void hostNightModeDarkensPage() throws Exception {
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG))
                .putExtra("cn.zalleno.delivery.HOST_MODE", 2));
        assertTrue(page.nightMode);
        assertEquals(0xFF112030, page.getWindow().getStatusBarColor());
    }

    /** The window is edge to edge; the bars' insets pad the panel and push the map controls in. */
    @Test
    public void windowInsetsPadPanelAndMapControls() throws Exception {
        grant();
        DeliveryNavigationActivity page = open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG)));
        // The page's root view, below the window's action bar, is where the code listens.
        View root = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 0, 12, 60)).build());
        shadowOf(Looper.getMainLooper()).idle();
        View panel = page.infoPanel;
        assertEquals(List.of(10, 40, 12, 60), List.of(panel.getPaddingLeft(), panel.getPaddingTop(),
                panel.getPaddingRight(), panel.getPaddingBottom()));
        ViewGroup.MarginLayoutParams controls = (ViewGroup.MarginLayoutParams) page.map.controls.textContainer.getLayoutParams();
        assertEquals(List.of(page.dp(8) + 10, page.dp(126) + 40, page.dp(20) + 12, page.dp(148) + 60),
                List.of(controls.leftMargin, controls.topMargin, controls.rightMargin, controls.bottomMargin));
    }

    /** A second start for the same task and revision with another destination is refused. */
    @Test
    public void serviceRefusesConflictingRevision() throws Exception {
        grant();
        startGuidance(open(intent("task-1", DeliveryPoint.wgs84(DEST_LAT, DEST_LNG))));
        DeliveryNaviParams moved = (DeliveryNaviParams) intent("task-1", DeliveryPoint.wgs84(21.6745, 100.024))
                .getSerializableExtra("cn.zalleno.delivery.PARAMS");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.startDelivery(moved, service.activeRoute, service.startSample, null));
        assertEquals("TASK_REVISION_CONFLICT", e.getMessage());
        assertEquals(DEST_LNG, service.currentParams.destination.longitude, 0);
    }

    /** The delivery location service enters the foreground as a location service, and with no task left stops itself. */
    @Test
    public void locationServiceEntersForegroundAndStopsWhenIdle() {
        DeliveryLocationService locations = Robolectric.buildService(DeliveryLocationService.class).create().get();
        locations.onStartCommand(new Intent(app, DeliveryLocationService.class), 0, 1);
        assertEquals(4821, shadowOf(locations).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, locations.getForegroundServiceType());
        assertEquals("配送位置", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("zalleno-delivery-location").getName().toString());
        assertTrue(shadowOf(locations).isForegroundStopped());
        assertTrue(shadowOf(locations).isStoppedBySelf());
    }
}
