/*
 * Tests drive MainActivity's online map jobs through its buttons, menus and map taps, then poll
 * its status text, dialogs and fields until the replacement service's answer shows up. open reuses
 * MainActivityTest's launch behind the key check. click presses a button found by its label, and
 * tap calls the map's point-select listener directly, as a map touch would. dialog waits up to 15
 * s for a showing dialog other than the one passed, which lets successive dialogs be told apart.
 * serviceMenu reaches the service list through two dialogs, and awaitStatus waits for a status
 * prefix.
 */
package cn.zalleno.examples.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.geo2.LatLng2;
import testsupport.Services;

/** MainActivity's online jobs against the replacement map service, started behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServiceTest {

    /** MainActivity behind the key check, as MainActivityTest opens it. */
    static MainActivity open() throws Exception {
        return MainActivityTest.open();
    }

    static void click(MainActivity act, String label) {
        // Linear scan over actionButtons; the first button with an exactly equal label is clicked
        // and the return skips the failure, while a missing label fails the test with that label.
        for (Button b : act.actionButtons) if (b.getText().toString().equals(label)) { b.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    static String status(MainActivity act) { return act.statusView.getText().toString(); }

    /** Waits for a new dialog to open and returns it. */
    static AlertDialog dialog(AlertDialog before) throws InterruptedException {
        // The previous dialog stays "latest" until a new one opens, so it is excluded by identity;
        // passing null accepts any showing dialog.
        Services.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        // Copies the shadow's items into strings so they compare equal to a plain List of String.
        for (CharSequence c : shadowOf(d).getItems()) out.add(c.toString());
        return out;
    }

    /** Opens the 服务示例 menu through 更多示例 and picks an item. */
    static void serviceMenu(MainActivity act, int item) throws InterruptedException {
        click(act, "更多示例");
        AlertDialog categories = dialog(null);
        // Index 1 picks the second category; its list must carry the 服务示例 title, as checked just
        // after.
        shadowOf(categories).clickOnItem(1);
        AlertDialog menu = dialog(categories);
        assertEquals("服务示例", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(item);
    }

    static void tap(MainActivity act, double lat, double lng) {
        act.map.pointSelectListener.onPointSelected(new LatLng2(lat, lng));
    }

    static void awaitStatus(MainActivity act, String prefix) throws InterruptedException {
        try {
            Services.await(() -> status(act).startsWith(prefix), 15000);
        } catch (AssertionError e) {
            throw new AssertionError("status: " + status(act));
        }
    }

    @Test
    public void searchShowsResultsAndPickSetsDestination() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("市场");
        click(act, "搜索");
        AlertDialog d = dialog(null);
        assertEquals("搜索结果 · 点击设为终点", shadowOf(d).getTitle().toString());
        assertEquals(List.of("中心市场", "中心市场大楼"), items(d));
        assertEquals("找到 2 个结果", status(act));
        shadowOf(d).clickOnItem(0);
        // Runs the main-looper work posted by the item click before the fields are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21.6768, act.destination.latitude, 1e-9);
        assertEquals(100.0230, act.destination.longitude, 1e-9);
        // One pick sets destination and selectedPoint to the same point and leaves exactly one
        // marker.
        assertEquals(act.destination, act.selectedPoint);
        assertEquals(1, act.map.markersById.size());
    }

    @Test
    public void nearbySearchOrdersByDistanceFromSelectedPoint() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("餐饮");
        click(act, "搜索");
        AlertDialog plain = dialog(null);
        assertEquals(List.of("老街米线店", "北街咖啡馆"), items(plain));
        tap(act, 21.6773, 100.0238);
        click(act, "周边搜索");
        // The plain search order reverses once results are ranked by distance from the tapped
        // point, so 北街咖啡馆 comes first.
        assertEquals(List.of("北街咖啡馆", "老街米线店"), items(dialog(plain)));
    }

    @Test
    public void emptySearchSuggestionAndGeocodeSayNoResults() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("不存在的地方");
        click(act, "搜索");
        awaitStatus(act, "暂无结果");
        click(act, "联想");
        awaitStatus(act, "暂无联想结果");
        // Empty results only change the status; neither search nor suggestion opens a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        serviceMenu(act, 2);
        awaitStatus(act, "未找到名称对应坐标");
    }

    @Test
    public void nextPageAsksForPageTwo() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("餐饮");
        click(act, "搜索");
        dialog(null);
        serviceMenu(act, 1);
        awaitStatus(act, "暂无结果");
        // Menu item 1 asked for the next page, which is empty, and pageNumber moved from 1 to 2.
        assertEquals(2, act.pageNumber);
    }

    @Test
    public void suggestionPickSearchesForIt() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("中心");
        click(act, "联想");
        AlertDialog d = dialog(null);
        assertEquals("输入联想", shadowOf(d).getTitle().toString());
        assertEquals(List.of("中心市场", "中心市场大楼"), items(d));
        shadowOf(d).clickOnItem(1);
        assertEquals("中心市场大楼", act.searchInput.getText().toString());
        // Picking suggestion 1 copies its text into searchInput and runs a search, whose dialog is
        // told apart from d.
        assertEquals(List.of("中心市场大楼"), items(dialog(d)));
    }

    @Test
    public void reverseGeocodingShowsAddressOfSelectedPoint() throws Exception {
        MainActivity act = open();
        tap(act, 21.6767, 100.0252);
        click(act, "查地址");
        awaitStatus(act, "地址：");
        assertEquals("地址：示例省示例县示例镇中心大道孔雀宾馆附近", status(act));
    }

    @Test
    public void forwardGeocodingPickSelectsPoint() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("白塔寺");
        serviceMenu(act, 2);
        // The menu that was just clicked is passed as the previous dialog, so only the results
        // dialog ends the wait.
        AlertDialog d = dialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("正地理编码结果", shadowOf(d).getTitle().toString());
        assertEquals("示例镇白塔寺", items(d).get(0));
        shadowOf(d).clickOnItem(0);
        assertEquals(21.6802, act.selectedPoint.latitude, 1e-9);
        assertEquals(100.0256, act.selectedPoint.longitude, 1e-9);
    }

    @Test
    public void forwardGeocodingWithoutNameShowsBadQuery() throws Exception {
        MainActivity act = open();
        serviceMenu(act, 2);
        awaitStatus(act, "2003");
        // Only the first status line is compared: error code 2003 followed by the service's
        // message.
        assertEquals("2003：address required", status(act).split("\n")[0]);
    }

    @Test
    public void poiDetailsOfPickedResult() throws Exception {
        MainActivity act = open();
        act.searchInput.setText("白塔寺");
        click(act, "搜索");
        AlertDialog results = dialog(null);
        shadowOf(results).clickOnItem(0);
        // Menu item 0 shows details for the result picked above.
        serviceMenu(act, 0);
        AlertDialog d = dialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("POI 详情", shadowOf(d).getTitle().toString());
        assertEquals("白塔寺\nID：109\n类型：宗教\n可导航：true\n21.6802, 100.0256", shadowOf(d).getMessage().toString());
    }

    @Test
    public void drivingRouteBetweenChosenPoints() throws Exception {
        MainActivity act = open();
        tap(act, 21.6745, 100.0200);
        click(act, "设为起点");
        tap(act, 21.6790, 100.0235);
        click(act, "设为终点");
        assertEquals(21.6745, act.origin.latitude, 1e-9);
        // Origin comes from the first tap and destination from the second; one coordinate of each
        // is enough to tell them apart.
        assertEquals(100.0235, act.destination.longitude, 1e-9);
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        // Meters as a whole number, minutes with one decimal.
        assertTrue(status(act), status(act).matches("驾车：\\d+ 米 / \\d+\\.\\d 分钟；路线预览"));
        List<LatLng> line = act.routeLine.polyline.getPoints();
        // The ends of the drawn line must lie within 1e-4 degrees of latitude (about 11 m) of the
        // chosen points.
        assertEquals(21.6745, line.get(0).getLatitude(), 1e-4);
        assertEquals(21.6790, line.get(line.size() - 1).getLatitude(), 1e-4);
        assertTrue(act.routeHint, act.routeHint.trim().endsWith("到达目的地 · 0.0 米"));
    }

    @Test
    public void drivingConstraintsReachTheRoute() throws Exception {
        MainActivity act = open();
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        assertTrue(act.routeHint, act.routeHint.contains("北街"));
        act.searchInput.setText("北街");
        serviceMenu(act, 5);
        // Item 5 takes the road to avoid from searchInput, so 北街 is typed first.
        assertEquals("驾车预览避让道路：北街", status(act));
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        assertTrue(act.routeHint, !act.routeHint.contains("北街"));
        tap(act, 21.6745, 100.0240);
        serviceMenu(act, 4);
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        // After the tap, menu item 4 makes the next route's hint contain the U-turn onto 人民路.
        assertTrue(act.routeHint, act.routeHint.contains("掉头，进入人民路"));
    }

    @Test
    public void drivingAvoidsDrawnPolygon() throws Exception {
        MainActivity act = open();
        // A polygon is put in place first, so item 6 has an area to apply.
        act.pendingTask.runAction("edit-polygon");
        serviceMenu(act, 6);
        assertEquals("已设置多边形避让区域，请点驾车规划验证", status(act));
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        assertTrue(act.routeHint, act.routeHint.contains("湖滨路") && !act.routeHint.contains("北街"));
    }

    @Test
    public void walkingRouteTakesFootway() throws Exception {
        MainActivity act = open();
        tap(act, 21.6782, 100.0233);
        click(act, "设为终点");
        click(act, "步行");
        awaitStatus(act, "步行：");
        assertTrue(status(act), status(act).matches("步行：\\d+ 米 / \\d+\\.\\d 分钟；路线预览"));
        assertEquals(1, act.map.polylines.size());
        assertTrue(act.routeHint, act.routeHint.contains("公园步道"));
    }

    @Test
    public void drivingToPointOffTheNetworkShowsNoRoute() throws Exception {
        MainActivity act = open();
        tap(act, 21.71, 100.02);
        click(act, "设为终点");
        click(act, "驾车");
        awaitStatus(act, "2004");
        assertEquals("2004：没有可用路线", status(act).split("\n")[0]);
        // No route line is kept when the service finds no route.
        assertNull(act.routeLine);
    }

    @Test
    public void clearRemovesOverlaysAndDropsPendingSearch() throws Exception {
        MainActivity act = open();
        click(act, "驾车");
        awaitStatus(act, "驾车：");
        tap(act, 21.6773, 100.0238);
        act.searchInput.setText("市场");
        click(act, "搜索");
        // Before clearing, the route line is drawn and the search is still pending.
        assertEquals(1, act.map.polylines.size());
        click(act, "清理");
        assertEquals("覆盖物和待处理请求已清理；起终点保留。", status(act));
        assertTrue(act.map.polylines.isEmpty());
        assertTrue(act.map.markersById.isEmpty());
        assertNull(act.routeLine);
        // Waits for the dropped calls to drain and then runs the looper, so a late search result
        // would have had its chance to open a dialog.
        Services.await(() -> act.mapDataClient.activeCalls.isEmpty(), 15000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The destination keeps the value it had when the activity opened.
        assertEquals(21.6775, act.destination.latitude, 1e-9);
    }
}
