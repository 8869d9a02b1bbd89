package app.navigation2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zalleno.examples.general.OfflineMapActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.MapNavigationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Services;

/** The SDK map screen as OfflineMapActivity adds it, against the replacement map service. */
@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {
    NavigationFragment fragment;
    MapNavigationService service;

    private final java.util.List<org.robolectric.android.controller.ActivityController<OfflineMapActivity>> screens = new java.util.ArrayList<>();

    @Before
    public void openWithKey() throws Exception {
        open("test-key");
        Services.await(() -> fragment.isMapReady() && fragment.catalogReady, 30000);
    }

    private void open(String apiKey) throws Exception {
        Services.start();
        Context app = RuntimeEnvironment.getApplication();
        // The key check stays in force; the test app gets a test key, as a user's build would.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cn.zalleno.maps.API_KEY", apiKey);
        // The device is online (Robolectric's default network lacks the internet capability).
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // Android creates the bound navigation service (once: it outlives a screen); Robolectric is
        // told which binder it hands over.
        Intent bind = new Intent(app, MapNavigationService.class);
        if (service == null) service = Robolectric.buildService(MapNavigationService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MapNavigationService.class), service.onBind(bind));
        screens.add(Robolectric.buildActivity(OfflineMapActivity.class, new Intent(app, OfflineMapActivity.class)).setup());
        OfflineMapActivity activity = screens.get(screens.size() - 1).get();
        fragment = (NavigationFragment) ((androidx.fragment.app.I_2) activity.s.b).e.C("offline-map-example");
    }

    @After
    public void stopJourney() {
        // The navigation slot is process-wide: a journey left running would block the next test's.
        if (service.navigating || service.launching) service.stopNavigation();
        // The screens close as the system would close them, so that no later test finds them alive.
        for (org.robolectric.android.controller.ActivityController<OfflineMapActivity> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /** Android delivers the start the screen asked for to the navigation service. */
    private void deliverServiceStart() throws InterruptedException {
        Services.await(() -> fragment.serviceBound2, 5000);
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MapNavigationService.class.getName().equals(start.getComponent().getClassName())) service.onStartCommand(start, 0, 1);
        }
    }

    private int features(String source) {
        GeoJsonSource s = (GeoJsonSource) fragment.mapLibreMap.getStyle().getSourceAs(source);
        return s == null ? 0 : s.querySourceFeatures(null).size();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void search(String text) {
        fragment.searchInput.requestFocus();
        fragment.searchInput.setText(text);
    }

    /** Search, pick the result: the route is planned by car and the driving navigation starts. */
    private void navigateToMarket() throws InterruptedException {
        search("市场");
        Services.await(() -> find(fragment.bottomPanel3, "中心市场") != null, 8000);
        find(fragment.bottomPanel3, "中心市场").performClick();
        Services.await(() -> fragment.isNavigating, 10000);
        deliverServiceStart();
    }


    @Test
    public void mapShowsStyleAndViewportRoads() throws Exception {
        assertNotNull(fragment.mapLibreMap.getStyle().getLayer("route-line"));
        // The roads around the camera come from the service's maps/region.
        Services.await(() -> features("roads") > 0, 15000);
        // The overview layers come from the service's overview manifest.
        Services.await(() -> fragment.geofenceTracker != null && fragment.mapLibreMap.getStyle().getSource("shan-overview-natural") != null, 15000);
    }

    @Test
    public void searchWithoutMatchSaysSo() throws Exception {
        search("不存在的地方");
        Services.await(() -> find(fragment.bottomPanel3, "没有找到相关地点") != null, 8000);
    }

    @Test
    public void pickedPlaceIsDrivenToInTheService() throws Exception {
        navigateToMarket();
        assertEquals("中心市场", fragment.destinationText.getText().toString());
        assertTrue(features("route") > 0);
        assertTrue(service.navigating);
        assertEquals(View.VISIBLE, fragment.bottomPanel2.getVisibility());
    }

    @Test
    public void historyRowLooksThePlaceUpAgain() throws Exception {
        navigateToMarket();
        fragment.resetNavigation();
        fragment.searchInput.setText("");
        fragment.searchInput.requestFocus();
        fragment.showSearchHistory();
        TextView row = find(fragment.bottomPanel3, "中心市场");
        assertNotNull(row);
        row.performClick();
        Services.await(() -> "中心市场".contentEquals(fragment.destinationText.getText())
                && fragment.destinationPanel.getVisibility() == View.VISIBLE, 8000);
    }

    @Test
    public void walkingModeRoutesAndNavigatesOnFoot() throws Exception {
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        Services.await(() -> fragment.currentRoute != null, 10000);
        Object driving = fragment.currentRoute;
        find(fragment.bottomBar, "步行").performClick();
        Services.await(() -> fragment.currentRoute != null && fragment.currentRoute != driving
                && fragment.routeOptions.getChildCount() == 2, 10000);
        assertEquals(TravelMode.WALKING, fragment.travelMode);
        assertTrue(fragment.routeModes.walkButton.isSelected() && !fragment.routeModes.driveButton.isSelected());
        // The ● line is the walking route's, the driving one is the other estimate.
        String walk = ((TextView) fragment.routeOptions.getChildAt(0)).getText().toString();
        assertTrue(walk, walk.startsWith("● ") && walk.endsWith(" " + Math.max(1, Math.round(fragment.currentRoute.getDurationSeconds() / 60.0)) + " 分钟"));
        assertTrue(((TextView) fragment.routeOptions.getChildAt(1)).getText().toString().startsWith("驾车 "));
        fragment.startButton.performClick();
        // Walking guidance runs in the screen's own WalkingNavigator, not in the service.
        Services.await(() -> fragment.isNavigating && fragment.guidanceSession != null, 10000);
        assertFalse(service.navigating);
        assertEquals(View.VISIBLE, fragment.bottomPanel2.getVisibility());
    }

    @Test
    public void offlineCheckShowsWhatIsCached() throws Exception {
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        Services.await(() -> fragment.currentRoute != null, 10000);
        find(fragment.bottomBar, "离线").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String checking = shadowOf(dialog).getMessage().toString();
        Services.await(() -> !checking.equals(shadowOf(dialog).getMessage().toString()), 10000);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("已缓存"));
    }

    @Test
    public void missingKeyRevokesTheMap() throws Exception {
        // The sign-in refuses a blank key: the screen says the map authorization is gone.
        open("");
        Services.await(() -> fragment.connectionBanner.getVisibility() == View.VISIBLE, 15000);
        assertEquals("地图授权已失效，请联系管理员", fragment.connectingText.getText().toString());
        assertFalse(fragment.catalogReady);
    }

    @Test
    public void unreachableDestinationReportsNoRoute() throws Exception {
        fragment.destinationSelected(new ZallenoLatLng(21.70, 100.06), "远方", null, false);
        Services.await(() -> fragment.instructionText2.getText().toString().endsWith("没有可用路线"), 10000);
        assertNull(fragment.currentRoute);
        assertEquals(0, features("route"));
    }

    /** A finger on the map at the point: down, held for holdMillis, up. */
    private void touch(double lat, double lng, long holdMillis) throws InterruptedException {
        android.graphics.PointF p = fragment.mapLibreMap.getProjection()
                .toScreenLocation(new org.maplibre.android.geometry.LatLng(lat, lng));
        long down = android.os.SystemClock.uptimeMillis();
        fragment.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        long up = android.os.SystemClock.uptimeMillis();
        fragment.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    @Test
    public void longPressPicksTheDestination() throws Exception {
        touch(21.6775, 100.0240, 1000);
        Services.await(() -> fragment.currentRoute != null && features("route") > 0, 10000);
        assertEquals("地图选点", fragment.destinationText.getText().toString());
    }

    @Test
    public void tapOnARoadRoutesThroughIt() throws Exception {
        Services.await(() -> features("roads") > 0, 15000);
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        Services.await(() -> fragment.currentRoute != null, 10000);
        Object first = fragment.currentRoute;
        // 南街 east of the market, off the planned route.
        touch(21.6745, 100.0240, 50);
        Services.await(() -> fragment.currentRoute != null && fragment.currentRoute != first, 10000);
        boolean passes = false;
        for (ZallenoLatLng p : fragment.currentRoute.getGeometry()) {
            passes |= Math.abs(p.getLatitude() - 21.6745) < 0.0002 && Math.abs(p.getLongitude() - 100.0240) < 0.0002;
        }
        assertTrue(passes);
    }

    @Test
    public void reopenedScreenRestoresTheCachedRoute() throws Exception {
        navigateToMarket();
        service.stopNavigation();
        // The offline map screen opens again: the route kept for offline use comes back as a preview.
        open("test-key");
        Services.await(() -> fragment.isMapReady() && features("route") > 0, 10000);
        assertTrue(fragment.instructionText2.getText().toString().matches("中心市场\\n[0-9.]+ 公里"));
    }

    @Test
    public void tapOnAPlaceLabelShowsItsCard() throws Exception {
        // The region's places are placed as labels on the map; the local data knows them.
        Services.await(() -> features("cartographic-anchors") > 0 && !fragment.getNavigationPoints().isEmpty(), 15000);
        touch(21.6764, 100.02215, 50);
        Services.await(() -> "老街米线店".contentEquals(fragment.destinationText.getText()), 5000);
        assertEquals(View.VISIBLE, fragment.destinationPanel.getVisibility());
    }

    @Test
    public void labelsFollowASmallCameraMove() throws Exception {
        // A small move re-places the labels on their remembered sides; the layout then ends.
        Services.await(() -> features("cartographic-anchors") > 0 && !fragment.buildingLayer.updating, 15000);
        fragment.mapLibreMap.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.zoomBy(0.05));
        double zoom = fragment.mapLibreMap.getCameraPosition().zoom;
        Services.await(() -> !fragment.buildingLayer.updating && fragment.buildingLayer.lastCamera.zoom == zoom, 8000);
    }

    @Test
    public void tapOnAnAreaShowsIt() throws Exception {
        // The region's areas fill the map-area layers; a tap inside one looks the area up by its id.
        Services.await(() -> features("public-map-areas") > 0, 15000);
        touch(21.6754, 100.0220, 50);
        Services.await(() -> "南城社区".contentEquals(fragment.destinationText.getText()) && features("selected-map-area") > 0, 8000);
        assertEquals(View.VISIBLE, fragment.destinationPanel.getVisibility());
        // Back closes the card and the highlight with it.
        fragment.backCallback.handleOnBackPressed();
        assertEquals(View.GONE, fragment.destinationPanel.getVisibility());
        assertEquals(0, features("selected-map-area"));
    }

    @Test
    public void rememberedPlaceIsLookedUpByItsId() throws Exception {
        // A place kept in the history under a name the text search no longer finds.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalleno-search-history", 0).edit()
                .putString("recent", "[\"镇医院\"]").putLong("place:镇医院", 102).commit();
        fragment.searchInput.requestFocus();
        fragment.showSearchHistory();
        find(fragment.bottomPanel3, "镇医院").performClick();
        Services.await(() -> "示例镇卫生院".contentEquals(fragment.destinationText.getText())
                && fragment.destinationPanel.getVisibility() == View.VISIBLE, 8000);
    }

    @Test
    public void attributionNamesTheRegionDataSource() throws Exception {
        // The viewport's region load (not the cached copy shown before it) brings the attribution.
        Services.await(() -> fragment.attributionTexts.contains("Replacement town data"), 15000);
        find(fragment.bottomSheet, "ⓘ").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Replacement town data", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void reopenedScreenOffersToResumeTheRunningJourney() throws Exception {
        // Without the location permission the service's location client ends the journey.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        navigateToMarket();
        // The screen opens again while the navigation service still drives to the market.
        open("test-key");
        Services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "前往“中心市场”的导航仍在进行，是否继续？"
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Services.await(() -> fragment.isNavigating && fragment.bottomPanel2.getVisibility() == View.VISIBLE, 5000);
        assertEquals("中心市场", fragment.destinationText.getText().toString());
        assertTrue(features("route") > 0);
    }

    @Test
    public void plannedRoutesAreListedAndChoosable() throws Exception {
        // Node 22 to node 42: the fastest way runs round 西环路, the shortest up 学府路 and 市场街.
        fragment.planRoute(new ZallenoLatLng(21.6762, 100.0210), new ZallenoLatLng(21.6791, 100.0210), null);
        Services.await(() -> fragment.routeOptions.getChildCount() >= 2
                && ((TextView) fragment.routeOptions.getChildAt(1)).getText().toString().startsWith("○ "), 15000);
        Object fastest = fragment.currentRoute;
        fragment.routeOptions.getChildAt(1).performClick();
        assertNotSame(fastest, fragment.currentRoute);
        assertEquals(app.guidance.WeightMode.DISTANCE, fragment.sortMode);
        assertTrue(((TextView) fragment.routeOptions.getChildAt(0)).getText().toString().startsWith("○ "));
        assertTrue(((TextView) fragment.routeOptions.getChildAt(1)).getText().toString().startsWith("● "));
    }

    @Test
    public void routeCorridorMapDownloadsAndCounts() throws Exception {
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        Services.await(() -> fragment.cacheText.getText().toString().startsWith("沿线地图下载完成"), 15000);
        find(fragment.bottomBar, "离线").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Services.await(() -> shadowOf(dialog).getMessage().toString().contains("沿线地图：下载完成（"), 10000);
        assertEquals("开始导航", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** Whether the offline reroute network around the current route is all stored (OfflineRouteCache kind 2). */
    private boolean rerouteNetworkStored() {
        try {
            offline.OfflineRouteCache network = new offline.OfflineRouteCache(fragment.requireContext(), fragment.mapConfig.getServerBaseUrl(),
                    fragment.getDatasetId(), fragment.mapController.publication, fragment.currentRoute, 2);
            return !((java.util.List) network.tiles).isEmpty() && network.countCached() == ((java.util.List) network.tiles).size();
        } catch (Exception notYet) {
            return false;
        }
    }

    @Test
    public void plannedRoutePreparesItsRerouteNetworkSilently() throws Exception {
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        Services.await(() -> fragment.currentRoute != null && rerouteNetworkStored(), 30000);
    }

    @Test
    public void offlineRerouteNetworkIsPreparedFromItsButton() throws Exception {
        // A host that has the user prepare offline data (not silently).
        fragment.mapConfig = new cn.zalleno.mapsdk.api.ZallenoMapConfig.Builder(fragment.requireContext())
                .offlineMap(true).silentOfflinePreparation(false).build();
        fragment.destinationSelected(new ZallenoLatLng(21.6768, 100.0230), "中心市场", null, false);
        // The corridor map downloads first, through the same download slot.
        Services.await(() -> fragment.cacheText.getText().toString().startsWith("沿线地图下载完成"), 15000);
        assertFalse(rerouteNetworkStored());
        find(fragment.bottomBar, "准备离线重算路网").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("离线重算准备", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Services.await(() -> shadowOf(dialog).getMessage().toString().startsWith("离线路网下载并校验完成"), 15000);
    }

    /** No viewport request or tile, and no region load, of the map screen is still on its way. */
    private boolean loadsSettled() {
        app.map3.ViewportLoader viewport = fragment.activeRouteSession;
        app.map3.RoadTileManager tiles = viewport.regionLoader;
        RouteLoader loader = (RouteLoader) tiles.listener;
        return !viewport.hasPendingWork() && tiles.inFlight.isEmpty() && !tiles.dirty && !tiles.scheduling
                && !loader.busy && loader.pendingJson == null;
    }

    @Test
    public void collectionModesCollectWhatTheyName() throws Exception {
        // The region's loads are all in (each result replaces the status line).
        Services.await(() -> features("cartographic-anchors") > 0 && loadsSettled(), 15000);
        fragment.setCollectionMode(cn.zalleno.mapsdk.api.CollectionMode.COORDINATE);
        touch(21.6760, 100.0240, 50);
        assertTrue(fragment.statusText.getText().toString(), fragment.statusText.getText().toString().startsWith("已采集坐标：21.676"));
        assertEquals(cn.zalleno.mapsdk.api.CollectionMode.NONE, fragment.collectionMode);
        fragment.setCollectionMode(cn.zalleno.mapsdk.api.CollectionMode.ROAD);
        touch(21.6760, 100.0240, 50);
        touch(21.6762, 100.0242, 50);
        assertEquals(2, fragment.poiList.size());
        assertEquals(1, features("draft"));
        fragment.setCollectionMode(cn.zalleno.mapsdk.api.CollectionMode.POI);
        touch(21.6760, 100.0240, 50);
        AlertDialog place = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("采集地点", shadowOf(place).getTitle().toString());
        // Saved with the default name: the place joins the map's pois (the main map's buildings
        // source is the overlay's, which takes no GeoJSON).
        int pois = features("pois");
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pois + 1, features("pois"));
        fragment.setCollectionMode(cn.zalleno.mapsdk.api.CollectionMode.ROUTE_POINTS);
        touch(21.6762, 100.0210, 50);
        touch(21.6791, 100.0210, 50);
        Services.await(() -> fragment.currentRoute != null, 10000);
        assertEquals(cn.zalleno.mapsdk.api.CollectionMode.NONE, fragment.collectionMode);
    }

    @Test
    public void leavingTheRouteWithTheServiceUnreachableGetsAnOfflineRoute() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // A destination on the town's roads (the offline network snaps ends within 30 m of a road).
        fragment.destinationSelected(new ZallenoLatLng(21.6762, 100.0240), "人民路口", null, false);
        Services.await(() -> fragment.currentRoute != null, 10000);
        fragment.startButton.performClick();
        Services.await(() -> fragment.isNavigating, 10000);
        deliverServiceStart();
        Services.await(this::rerouteNetworkStored, 30000);
        // Android reports the network lost; the car turns south down 市场街 instead of east.
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        int[] step = {0};
        Services.await(() -> {
            step[0] = Math.min(5, step[0] + 1);
            cn.zalleno.examples.general.NavigationExamplesTest.fix(21.6762 - 0.0002 * step[0], 100.0223, 8f);
            // The navigation goes on along the route planned offline.
            return service.offlineRoutes.contains(service.navigator.route);
        }, 30000);
    }

    @Test
    public void navigationStopsFromItsBanner() throws Exception {
        navigateToMarket();
        find(fragment.bottomPanel2, "退出").performClick();
        assertFalse(fragment.isNavigating);
        assertFalse(service.navigating);
        assertEquals(View.VISIBLE, fragment.destinationPanel.getVisibility());
    }

    @Test
    public void localPlacesAndBuildingsFillTheMapSources() throws Exception {
        // The region's POIs and building footprints come from the local map database.
        Services.await(() -> features("pois") == 12 && !fragment.mapLibreMap.queryRenderedFeatures(fragment.mapLibreMap
                .getProjection().toScreenLocation(new org.maplibre.android.geometry.LatLng(21.6768, 100.0230)), "building-fill").isEmpty(), 15000);
        // A long press on 中心市场大楼 opens the building page.
        touch(21.6766, 100.0227, 1000);
        assertNotNull(fragment.collectionPage);
    }
}
