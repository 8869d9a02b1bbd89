/*
 * Robolectric tests that open MainActivity against the local map service started by Services,
 * press its action buttons by label, and check the status line, dialogs, map state and started
 * intents. The open helper builds the activity without a key, swaps its map view for a fresh
 * ManagedMapView wired to a MapServiceClient holding a test key, and waits until the map is ready.
 * Tests that use open record their controller in the static opened field, so tearDown can pause,
 * stop and destroy it and reset the stored host theme. The dialog helpers read the latest
 * AlertDialog through Robolectric shadows and drain the main looper after each click, so posted
 * work is done before the asserts run.
 */
package cn.zalleno.examples.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.actionbar.AppLocaleStore;
import app.examples.menu.MapReadyHandler;
import app.examples.menu.MapRouteCallbacks;
import app.geo2.LatLng2;
import app.geo2.PointAnchor;
import app.map.ClusterManager;
import app.map.ManagedMapView;
import app.map.ThemeMode;
import app.maps.core.CachedTokenProvider;
import app.maps.core.HttpTokenProvider;
import app.maps.core.MapServiceClient;
import cn.zalleno.mapsdk.delivery.DeliveryNaviParams;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;
import testsupport.Services;

/** MainActivity's start and its local jobs: locating, theme, overlays, catalog, menus, converter. */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen, so the map keeps the height the rows of buttons leave it.
@Config(qualifiers = "w360dp-h780dp")
public class MainActivityTest {

    /** The activity a test opened; destroyed after it, so no map work outlives the test. */
    static ActivityController<MainActivity> opened;

    @After
    public void tearDown() {
        // Puts back a fixed value after hostThemeChoiceSetsNightMode writes 2, so the next test
        // starts from the same stored host theme.
        AppLocaleStore.themeMode = -100;
        // Only open sets this field, so the controllers that
        // startWithoutKeyShowsKeyMessageAndDisablesActions and recreateKeepsPointsAndConsent build
        // themselves are not closed here.
        if (opened != null) opened.pause().stop().destroy();
        opened = null;
    }

    /**
     * Opens MainActivity (no key: its map view is created with auto-load off) and, in place of
     * that view, makes the calls MainActivity makes after the key check, with a test key.
     */
    static MainActivity open() throws Exception {
        // The service must be running before the client below is pointed at its baseUrl.
        Services.start();
        // Only create runs here, so the map view can be swapped before start and resume.
        ActivityController<MainActivity> controller = opened = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity act = controller.get();
        // The slot index and layout params are kept, so the replacement gets the old view's place
        // and size in the layout.
        ViewGroup root = (ViewGroup) act.mapView.getParent();
        int at = root.indexOfChild(act.mapView);
        ViewGroup.LayoutParams params = act.mapView.getLayoutParams();
        // The first view is destroyed before it is removed, so its map resources do not outlive
        // it.
        act.mapView.destroy();
        root.removeView(act.mapView);
        act.mapView = new ManagedMapView(act);
        root.addView(act.mapView, at, params);
        String base = Services.baseUrl();
        // The test key fills both key arguments of HttpTokenProvider, and the token provider is
        // wrapped in CachedTokenProvider.
        act.mapDataClient = new MapServiceClient(base, "town", new CachedTokenProvider(
                new HttpTokenProvider(base, "test-key", "test-key", act.getPackageName(), "", "")), act.language);
        act.mapView.setServiceClient(act.mapDataClient);
        act.mapView.setOnMapLoadListener(new MapRouteCallbacks(act));
        // create(null) passes no saved state to the new view.
        act.mapView.create(null);
        act.showStatus("正在加载地图数据…");
        act.mapView.runWhenMapReady(new MapReadyHandler(act, 0));
        // The lifecycle continues only after the view has its client, load listener and ready
        // handler.
        controller.start().resume().visible();
        // Waits up to 15 s for the map to be set and the first action button to be enabled, which
        // shows that the ready handler has run.
        Services.await(() -> act.map != null && act.actionButtons.get(0).isEnabled(), 15000);
        return act;
    }

    static void click(MainActivity act, String label) {
        // The first button whose text matches the label exactly is pressed, and the looper is
        // drained so the dialogs and status changes it posts are in place.
        for (Button b : act.actionButtons) if (b.getText().toString().equals(label)) { b.performClick(); idle(); return; }
        throw new AssertionError("no button " + label);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String status(MainActivity act) {
        return act.statusView.getText().toString();
    }

    static AlertDialog latest() {
        // The asserts reject both a missing dialog and one that was already dismissed, so callers
        // get the dialog that is now on screen.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        for (CharSequence c : shadowOf(d).getItems()) out.add(c.toString());
        return out;
    }

    static void pick(AlertDialog d, int which) {
        // which is the zero-based index of the list item.
        shadowOf(d).clickOnItem(which);
        idle();
    }

    static void press(AlertDialog d, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE.
        d.getButton(button).performClick();
        idle();
    }

    /** Opens 更多示例 and picks a category. */
    static void more(MainActivity act, int which) {
        click(act, "更多示例");
        AlertDialog d = latest();
        // The title is checked so that the index passed to more always refers to this category
        // menu.
        assertEquals("SDK 示例分类", title(d));
        pick(d, which);
    }

    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix's age
        // is near zero by either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static void grantLocation(MainActivity act) {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startWithoutKeyShowsKeyMessageAndDisablesActions() {
        // setup runs with no key: the status shows the key message, all 17 action buttons are
        // disabled, and no data client is built.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(status(act).startsWith("本示例不含演示 Key"));
        assertEquals(17, act.actionButtons.size());
        for (Button b : act.actionButtons) assertFalse(b.getText() + " enabled", b.isEnabled());
        // 功能案例 is found by searching the content view, because it is not in actionButtons.
        assertTrue(find(act.findViewById(android.R.id.content), Button.class, "功能案例").isEnabled());
        assertEquals(null, act.mapDataClient);
    }

    @Test
    public void locateAsksConsentThenPermissionThenShowsTheFix() throws Exception {
        MainActivity act = open();
        click(act, "我的位置");
        AlertDialog consent = latest();
        assertEquals("定位示例说明", title(consent));
        press(consent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.locationConsent);
        // Without the permission the system request (code 41) is made.
        assertEquals(41, shadowOf(act).getLastRequestedPermission().requestCode);
        grantLocation(act);
        // Delivers the grant result directly; 0 is PERMISSION_GRANTED.
        act.onRequestPermissionsResult(41, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals("正在获取真实位置…", status(act));
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(21.678, 100.026, 12.6f));
        Services.await(() -> status(act).startsWith("真实位置"), 10000);
        // An accuracy of 12.6 m shows as 13 m in the status text.
        assertEquals("真实位置，精度约 13 米", status(act));
        assertEquals(21.678, act.selectedPoint.latitude, 1e-9);
        assertEquals(100.026, act.map.getCameraPosition().target.longitude, 1e-6);
        // A one-shot locate sets the camera zoom to 17, while continuous locating leaves it at 16.
        assertEquals(17f, act.map.getCameraPosition().zoom, 1e-3);
    }

    @Test
    public void deniedPermissionLeavesManualSelection() throws Exception {
        MainActivity act = open();
        act.locationConsent = true;
        click(act, "我的位置");
        // -1 is PERMISSION_DENIED. The status must offer manual selection, and the locating flag
        // must be cleared.
        act.onRequestPermissionsResult(41, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("未获得定位权限；仍可手动选点和搜索。", status(act));
        assertFalse(act.locating);
    }

    @Test
    public void continuousLocateFollowsFixesUntilStopped() throws Exception {
        MainActivity act = open();
        grantLocation(act);
        act.locationConsent = true;
        click(act, "连续定位");
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(21.678, 100.026, 8f));
        Services.await(() -> status(act).startsWith("真实位置"), 10000);
        assertEquals("真实位置，精度约 8 米；连续定位中", status(act));
        // Continuous fixes move the selection but leave the camera's zoom alone.
        assertEquals(16f, act.map.getCameraPosition().zoom, 1e-3);
        // Advances the main looper 2 s before the second fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(fix(21.6781, 100.0261, 8f));
        // Exact equality: the fix latitude must reach selectedPoint unchanged.
        Services.await(() -> act.selectedPoint.latitude == 21.6781, 10000);
        click(act, "停止定位");
        assertEquals("定位已停止", status(act));
        // This fix comes after the stop. After 3 s of looper time, the selection and status must
        // still show the last fix from before the stop.
        shadowOf(lm).simulateLocation(fix(21.6782, 100.0262, 8f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(21.6781, act.selectedPoint.latitude, 1e-9);
        assertEquals("定位已停止", status(act));
    }

    @Test
    public void mapThemeDialogRestylesTheMap() throws Exception {
        MainActivity act = open();
        click(act, "地图主题");
        AlertDialog d = latest();
        // Index 2 is NIGHT and index 1 is DAY. Each choice is checked against both the theme mode
        // and the style's background colour.
        assertEquals(List.of("AUTO · 跟随宿主", "DAY · 白天", "NIGHT · 夜间"), items(d));
        pick(d, 2);
        assertEquals(ThemeMode.NIGHT, act.map.themeMode);
        assertEquals("#18232d", background(act));
        click(act, "地图主题");
        pick(latest(), 1);
        assertEquals(ThemeMode.DAY, act.map.themeMode);
        assertEquals("#f1f3f4", background(act));
    }

    static Object background(MainActivity act) {
        // Reads the colour value of the style's layer with id "background".
        return ((BackgroundLayer) act.map.map.getStyle().getLayer("background")).getBackgroundColor().getValue();
    }

    @Test
    public void overlaysDrawsMarkerLinePolygonCircleAndClearRemovesThem() throws Exception {
        MainActivity act = open();
        click(act, "覆盖物");
        // The pattern accepts a straight-line distance from 150 to 159 m.
        assertTrue(status(act), status(act).matches("已绘制点、线、面、圆；清理按钮移除覆盖物。直线距离约 15\\d 米。"));
        assertEquals(1, act.map.markersById.size());
        // The circle is drawn as a fill polygon with an outline polyline.
        assertEquals(1, act.map.circles.size());
        // Two polylines (the line and the circle outline) and two polygons (the area and the
        // circle fill).
        assertEquals(2, act.map.polylines.size());
        assertEquals(2, act.map.polygons.size());
        click(act, "清理");
        // After 清理, all four overlay collections must be empty.
        assertEquals("覆盖物和待处理请求已清理；起终点保留。", status(act));
        assertEquals(0, act.map.markersById.size());
        assertEquals(0, act.map.polylines.size());
        assertEquals(0, act.map.polygons.size());
        assertEquals(0, act.map.circles.size());
    }

    @Test
    public void catalogListsAssetItemsFiltersAndRunsOne() throws Exception {
        MainActivity act = open();
        // 功能案例 is not among the action buttons: it stays usable.
        Button catalog = find(act.findViewById(android.R.id.content), Button.class, "功能案例");
        catalog.performClick();
        idle();
        AlertDialog list = latest();
        assertEquals("功能案例", title(list));
        ListView view = find(list.findViewById(android.R.id.custom), ListView.class);
        // The unfiltered list holds 54 items, and the query "map-ready" narrows it to one.
        assertEquals(54, view.getAdapter().getCount());
        EditText query = find(list.findViewById(android.R.id.custom), EditText.class);
        query.setText("map-ready");
        idle();
        assertEquals(1, view.getAdapter().getCount());
        // Clicks position 0 with a null view, which is enough to start that item.
        view.performItemClick(null, 0, 0);
        idle();
        AlertDialog detail = latest();
        assertEquals("地图创建与就绪回调", title(detail));
        press(detail, DialogInterface.BUTTON_POSITIVE);
        // The detail dialog's positive button runs the example, which reports the current camera
        // at 5 decimals.
        assertEquals("地图已创建；当前相机：21.67623, 100.02228", status(act));
    }

    static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, null);
    }

    /** The first view of the type under v (with that text, if text is given). */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth-first, parent before children. When text is given, v is cast to TextView, so type
        // must then be a TextView subclass.
        if (type.isInstance(v) && (text == null || ((android.widget.TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        // null means no match anywhere under v.
        return null;
    }

    @Test
    public void hostThemeChoiceSetsNightMode() throws Exception {
        MainActivity act = open();
        click(act, "宿主主题");
        AlertDialog d = latest();
        assertEquals(List.of("跟随系统", "浅色", "深色"), items(d));
        pick(d, 2);
        assertEquals(2, AppLocaleStore.themeMode);
    }

    @Test
    public void coordinateConverterTurnsGcjIntoWgs84() throws Exception {
        MainActivity act = open();
        // Category 2 opens the converter. Its default input must convert to 39.915, 116.404 within
        // 1e-5.
        more(act, 2);
        AlertDialog d = latest();
        assertEquals("转为 WGS84（离线）", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Removes the prefix and suffix so that "lat, lng" is left to split.
        String[] parts = status(act).replace("WGS84：", "").replace("；未修改地图选点", "").split(", ");
        assertEquals(39.915, Double.parseDouble(parts[0]), 1e-5);
        assertEquals(116.404, Double.parseDouble(parts[1]), 1e-5);
    }

    @Test
    public void coordinateConverterBd09AndBadInput() throws Exception {
        MainActivity act = open();
        more(act, 2);
        AlertDialog d = latest();
        Spinner datum = find(d.findViewById(android.R.id.custom), Spinner.class);
        EditText lat = find(d.findViewById(android.R.id.custom), EditText.class);
        // Spinner position 2 is BD-09, as the comment below gives it.
        datum.setSelection(2);
        // BD-09 (39.915, 116.404) is GCJ-02 (39.90865674, 116.39762729), WGS-84 (39.90725543, 116.39138610).
        lat.setText("39.915");
        // The longitude field is the third child of the spinner's parent. The first EditText found
        // is the latitude.
        ViewGroup box = (ViewGroup) datum.getParent();
        ((EditText) box.getChildAt(2)).setText("116.404");
        press(d, DialogInterface.BUTTON_POSITIVE);
        String[] parts = status(act).replace("WGS84：", "").replace("；未修改地图选点", "").split(", ");
        assertEquals(39.90725543, Double.parseDouble(parts[0]), 1e-5);
        assertEquals(116.39138610, Double.parseDouble(parts[1]), 1e-5);
        more(act, 2);
        d = latest();
        // A non-numeric latitude must not crash, and the status must quote the bad text back.
        find(d.findViewById(android.R.id.custom), EditText.class).setText("abc");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(status(act), status(act).contains("abc"));
    }

    @Test
    public void builtinNavigationStartsDeliveryPageWithOrder() throws Exception {
        MainActivity act = open();
        click(act, "内置导航");
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(DeliveryNavigationActivity.class.getName(), started.getComponent().getClassName());
        DeliveryNaviParams order = (DeliveryNaviParams) started.getSerializableExtra("cn.zalleno.delivery.PARAMS");
        // The task id is built from the destination 21.6775, 100.024.
        assertEquals("sdk-example-21.6775-100.024", order.taskId);
        assertEquals(DeliveryVehicleType.CAR, order.vehicleType);
        assertEquals("zh-CN", order.language);
        assertTrue(started.hasExtra("cn.zalleno.delivery.HOST_MODE"));
    }

    @Test
    public void builtinNavigationNeedsDestination() throws Exception {
        MainActivity act = open();
        // With no destination, nothing is started and the status asks for an end point.
        act.destination = null;
        click(act, "内置导航");
        assertEquals("先选点并设为终点，或选择搜索结果", status(act));
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void moreExamplesOpenTheOtherScreens() throws Exception {
        MainActivity act = open();
        // Category indices: 3 is navigation examples, 4 is service navigation, 5 is offline maps
        // and 6 is the documentation page.
        more(act, 3);
        Intent nav = shadowOf(act).getNextStartedActivity();
        assertEquals(NavigationExamplesActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals(21.6775, nav.getDoubleExtra("destinationLat", 0), 1e-9);
        assertEquals(21.67623, nav.getDoubleExtra("originLat", 0), 1e-9);
        assertEquals("zh-CN", nav.getStringExtra("language"));
        more(act, 4);
        Intent service = shadowOf(act).getNextStartedActivity();
        assertEquals(ServiceNavigationActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(100.024, service.getDoubleExtra("destinationLng", 0), 1e-9);
        more(act, 5);
        Intent offline = shadowOf(act).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(21.67623, offline.getDoubleExtra("latitude", 0), 1e-9);
        // Without a destination the navigation examples stay closed; service navigation opens.
        act.destination = null;
        more(act, 3);
        assertEquals("先选择终点，再打开导航示例", status(act));
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        more(act, 4);
        // Without a destination, service navigation still starts, but its intent carries no
        // destination extras.
        assertFalse(shadowOf(act).getNextStartedActivity().hasExtra("destinationLat"));
        more(act, 6);
        assertEquals("https://doc.examplemap.example/android/index.html", shadowOf(act).getNextStartedActivity().getDataString());
    }

    /** Opens 更多示例 → 地图示例, then a submenu (or a direct item) and picks item in it. */
    static void mapExample(MainActivity act, int menuItem, int subItem) {
        more(act, 0);
        AlertDialog menu = latest();
        assertEquals("地图示例", title(menu));
        pick(menu, menuItem);
        // A negative subItem means menuItem runs directly with no submenu, as in mapExample(act,
        // 6, -1).
        if (subItem >= 0) pick(latest(), subItem);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and up events are sent at the same point 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the looper 400 ms, so work the map posts after the up event runs before the
        // next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void mapExamplesCameraTiltResetAndGestureLock() throws Exception {
        MainActivity act = open();
        mapExample(act, 0, 0);
        assertEquals("视角：缩放 17，倾斜 45°，旋转 35°", status(act));
        PointAnchor camera = act.map.getCameraPosition();
        assertEquals(17f, camera.zoom, 1e-3);
        assertEquals(45f, camera.tilt, 1e-3);
        assertEquals(35f, camera.bearing, 1e-3);
        mapExample(act, 0, 1);
        assertEquals(0f, act.map.getCameraPosition().tilt, 1e-3);
        assertEquals(16f, act.map.getCameraPosition().zoom, 1e-3);
        // Item 3 toggles the lock: the first pick disables scroll gestures and the second enables
        // them again.
        mapExample(act, 0, 3);
        assertEquals("手势已锁定，再次点击恢复", status(act));
        assertFalse(act.map.map.getUiSettings().isScrollGesturesEnabled());
        mapExample(act, 0, 3);
        assertTrue(act.map.map.getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void mapExamplesDrawPolygonByTapsAndFinish() throws Exception {
        MainActivity act = open();
        // Item 1,2 starts polygon drawing and item 1,6 finishes it. Three taps at view pixels give
        // three nodes.
        mapExample(act, 1, 2);
        assertEquals("至少三个节点，然后在菜单选择完成", status(act));
        View map = act.mapView.mapView;
        tap(map, 40, 40);
        tap(map, 120, 50);
        tap(map, 80, 120);
        mapExample(act, 1, 6);
        assertEquals("绘制完成，仅保留在示例页：PolygonHandle", status(act));
        assertEquals(3, act.pendingTask.currentPolygon.toPoints().size());
        // Finishing again with nothing drawn reports the failure instead of crashing.
        mapExample(act, 1, 6);
        // A second finish with no nodes shows the exception message as "调用失败：…".
        assertEquals("调用失败：Not enough drawing points", status(act));
    }

    @Test
    public void mapExamplesVertexEditingInsertsAndDeletes() throws Exception {
        MainActivity act = open();
        // Editing steps: 2,1 creates a 4-point polygon, 2,2 inserts a vertex (5 points), 2,3
        // deletes one (4 points) and 2,4 ends the edit but keeps the shape.
        mapExample(act, 2, 1);
        assertEquals(4, act.pendingTask.currentPolygon.toPoints().size());
        mapExample(act, 2, 2);
        assertEquals(5, act.pendingTask.currentPolygon.toPoints().size());
        mapExample(act, 2, 3);
        assertEquals(4, act.pendingTask.currentPolygon.toPoints().size());
        mapExample(act, 2, 4);
        assertEquals("编辑已结束，图形保留", status(act));
        assertTrue(act.map.polygons.contains(act.pendingTask.currentPolygon));
        mapExample(act, 2, 2);
        // Inserting after the edit has ended reports that no editable shape exists.
        assertEquals("调用失败：请先创建可编辑图形", status(act));
    }

    @Test
    public void mapExamplesLayersAndSnapshot() throws Exception {
        MainActivity act = open();
        // The heat map adds one camera tracker and the tile overlay adds a second, which is
        // checked below.
        mapExample(act, 3, 0);
        assertEquals("已添加合成热力图：200 点", status(act));
        assertEquals(1, act.map.cameraTrackers.size());
        mapExample(act, 3, 1);
        assertEquals("已添加 200 个聚合点，点击圆点查看数量", status(act));
        // The ClusterManager is found among the map's marker drag listeners.
        ClusterManager clusters = (ClusterManager) act.map.markerDragListeners.stream()
                .filter(l -> l instanceof ClusterManager).findFirst().get();
        // The points in view are grouped and each group is shown as a count marker.
        Services.await(() -> !clusters.clusterMap.isEmpty(), 10000);
        // Each cluster key must also be a shown marker.
        assertTrue(act.map.markersById.values().containsAll(clusters.clusterMap.keySet()));
        mapExample(act, 3, 2);
        assertEquals("TileProvider 已叠加离线合成网格，不代表卫星影像", status(act));
        assertEquals(2, act.map.cameraTrackers.size());
        // Item 6 runs directly, with no submenu, and shows the snapshot in a dialog.
        mapExample(act, 6, -1);
        assertEquals("SDK 地图截图（仅预览）", title(latest()));
        assertEquals("地图截图已生成", status(act));
    }

    @Test
    public void recreateKeepsPointsAndConsent() {
        // Built without a key, so the values below come only from the activity's own state across
        // recreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = controller.get();
        act.selectedPoint = new LatLng2(21.7, 100.1);
        act.destination = null;
        act.locationConsent = true;
        MainActivity again = controller.recreate().get();
        assertEquals(100.1, again.selectedPoint.longitude, 1e-9);
        assertEquals(null, again.destination);
        assertTrue(again.locationConsent);
        // The selection is shown at 5 decimals, and a null destination shows the prompt in place
        // of coordinates.
        assertEquals("选点 21.70000, 100.10000\n起点 21.67623, 100.02228 → 终点 请选点后设置", again.coordinatesView.getText().toString());
    }

    @Test
    public void locateWithProvidersOffReportsTheFailure() throws Exception {
        MainActivity act = open();
        grantLocation(act);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the locate must end with the providers-disabled
        // message.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        act.locationConsent = true;
        click(act, "我的位置");
        Services.await(() -> status(act).startsWith("定位失败"), 10000);
        assertEquals("定位失败：Location providers disabled", status(act));
    }
}
