/*
 * Answers a tap on an example entry described by a JSONObject with an "action" key and a "doc"
 * link. Mode 0 maps the action string to one of several things: a MainActivity method, a follow-up
 * dialog answered by ChoiceClickListener, a geocoding or place-details request, or a change to the
 * activity's route constraints. Action names not listed here go to pendingTask.runAction. Any
 * other mode ignores the action and opens the doc link with ACTION_VIEW. Failures inside mode 0
 * are caught and shown through showStatus with a fixed prefix.
 */
package app.examples.menu;

import app.navigation2.RequestHandler;

import app.geo2.LatLng2;

import app.map.PolygonHandle;

import app.poi.Poi;
import app.poi.PoiSearch;
import app.poi.ResultDialogCallback;

import app.geocode.TextQuery;

import app.geocode.GeocodingCallback;
import app.geocode.GeocodingClient;
import app.geocode.LocationQuery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.zalleno.examples.general.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MenuActionListener
        implements DialogInterface.OnClickListener {

    // 0 runs the example named by "action"; any other value opens the "doc" link.
    private final int mode;

    private final MainActivity activity;

    /**
     * Holds the example's description. It is read only through optString, which returns an empty
     * string for a missing key.
     */
    private final JSONObject options;

    public MenuActionListener(MainActivity activity, JSONObject options, int mode) {
        this.mode = mode;

        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            default: {
                // A missing doc key gives an empty Uri, and this branch catches nothing thrown by
                // startActivity.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.options.optString("doc")));
                this.activity.startActivity(intent);
                break;
            }
            case 0: {
                final MainActivity act = this.activity;

                // A missing action key yields an empty string, which matches no case and is passed
                // to pendingTask.runAction.
                final String action = this.options.optString("action");

                try {
                    switch (action) {
                        case "map-ready" -> {
                            // Reports the current camera target, formatted by formatCoordinate.
                            act.showStatus("地图已创建；当前相机：".concat(MainActivity.formatCoordinate(act.map.getCameraPosition().target)));
                        }
                        case "lifecycle" -> {
                            // recreate() destroys and rebuilds the activity, taking the map
                            // through its lifecycle.
                            act.recreate();
                        }
                        case "theme" -> {
                            // Answered by ChoiceClickListener mode 4, where these items map to
                            // AUTO, DAY and NIGHT in this order.
                            new AlertDialog.Builder(act)
                                    .setTitle("地图主题")
                                    .setItems(new String[]{"自动跟随宿主", "日间", "夜间"}, new ChoiceClickListener(act, 4))
                                    .show();
                        }
                        case "host-theme" -> {
                            act.showHostThemeChooser();
                        }
                        case "language" -> {
                            // Answered by mode 5, which stores zh-CN, en-US or my-MM by index and
                            // then recreates the activity.
                            new AlertDialog.Builder(act)
                                    .setTitle("SDK 语言")
                                    .setItems(new String[]{"中文", "English", "\u1019\u103c\u1014\u103a\u1019\u102c"}, new ChoiceClickListener(act, 5))
                                    .show();
                        }
                        case "locate" -> {
                            act.startLocating(false);
                        }
                        case "watch" -> {
                            act.startLocating(true);
                        }
                        case "search" -> {
                            act.searchPoi(false, false);
                        }
                        case "nearby" -> {
                            act.searchPoi(true, false);
                        }
                        case "paging" -> {
                            // Repeats the last kind of search, as held in act.nearby, with the
                            // paging flag set.
                            act.searchPoi(act.nearby, true);
                        }
                        case "suggest" -> {
                            act.suggestPlaces();
                        }
                        case "details" -> {
                            // Same checks as ChoiceClickListener's details item: a selected POI, a
                            // search client and an id in one of the accepted shapes are all
                            // required. If any check fails, an exception is thrown and the catch
                            // shows its message.
                            final Poi poi = act.selectedPoi;
                            if (poi == null) throw new IllegalStateException("请先搜索并选择一个 POI");
                            final PoiSearch search = act.poiSearch;
                            if (search == null) throw new IllegalStateException("请先搜索并选择一个 POI");
                            final String placeId = poi.id;
                            if (placeId == null
                                    || !placeId.matches("(?:(?:building|water)-)?[0-9]+|area-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}|[A-Za-z0-9_-]{1,64}:(?:poi|building|water):[0-9]+")) {
                                throw new IllegalArgumentException("Examplemap place ID required");
                            }
                            search.execute(new RequestHandler(search, 11, placeId), new ResultDialogCallback(search, 1));
                        }
                        case "forward" -> {
                            final GeocodingClient client = act.geocoder;
                            final TextQuery query = new TextQuery(act.searchInput.getText().toString().trim());
                            // Unlike reverse, no waiting status is shown, and the trimmed search
                            // text is sent even when empty.
                            client.execute(new RequestHandler(client, 7, query), new GeocodingCallback(client, 1));
                        }
                        case "reverse" -> {
                            final GeocodingClient client = act.geocoder;
                            // The 1000.0F and "gps" arguments and request code 6 match the reverse
                            // lookup in DemoTaskRunnable mode 11.
                            final LocationQuery query = new LocationQuery(MainActivity.toRoutePoint(act.selectedPoint), 1000.0F, "gps").normalize();
                            client.execute(new RequestHandler(client, 6, query), new GeocodingCallback(client, 0));
                            act.showStatus("正在查询选定位置的地址…");
                        }
                        case "convert" -> {
                            act.showCoordinateConverter();
                        }
                        case "drive" -> {
                            act.planRoute(false);
                        }
                        case "walk" -> {
                            act.planRoute(true);
                        }
                        case "policy" -> {
                            // Answered by ChoiceClickListener mode 6, which stores the index as
                            // routeMode: 0 for shortest time, 1 for shortest distance.
                            new AlertDialog.Builder(act)
                                    .setTitle("驾车策略")
                                    .setItems(new String[]{"时间最短", "距离最短"}, new ChoiceClickListener(act, 6))
                                    .show();
                        }
                        case "waypoint" -> {
                            act.waypoint = MainActivity.toRoutePoint(act.selectedPoint);
                            act.showStatus("已设置途经点；点击驾车规划");
                        }
                        case "avoid-road" -> {
                            // The filter is assigned before the empty check, so an empty input
                            // still replaces the previous filter before the error is shown. Unlike
                            // ChoiceClickListener, avoidPolygons is left as it was, so road and
                            // area avoidance can both be set.
                            act.routeFilter = act.searchInput.getText().toString().trim();
                            if (act.routeFilter.isEmpty()) throw new IllegalStateException("请在关键词输入框填写避让道路");
                            act.showStatus("已设置避让道路：" + act.routeFilter);
                        }
                        case "avoid-area" -> {
                            // Converts the polygon the same way as ChoiceClickListener, but
                            // routeFilter is not cleared here.
                            final PolygonHandle polygon = (PolygonHandle) act.pendingTask.currentPolygon;
                            final List<LatLng2> points = polygon == null ? Collections.emptyList() : polygon.toPoints();
                            if (points.size() < 3) throw new IllegalStateException("请先绘制或创建多边形");
                            final List coords = new ArrayList();
                            for (final LatLng2 point : points) coords.add(MainActivity.toRoutePoint(point));
                            act.avoidPolygons = Collections.singletonList(coords);
                            act.showStatus("已设置避让区域；点击驾车规划");
                        }
                        case "route-result" -> {
                            // Shows act.routeHint as the message. The close button has no
                            // listener, so it only dismisses the dialog.
                            new AlertDialog.Builder(act)
                                    .setTitle("路线结果")
                                    .setMessage(act.routeHint)
                                    .setPositiveButton("关闭", null)
                                    .show();
                        }
                        // All three navigation actions open the same examples screen.
                        case "navigation", "simulation", "walk-navigation" -> {
                            act.openNavigationExamples();
                        }
                        case "background" -> {
                            act.openServiceNavigation();
                        }
                        case "builtin" -> {
                            act.startDeliveryNavigation();
                        }
                        case "cancel" -> {
                            act.clearOverlays();
                        }
                        case "errors" -> {
                            // Only reports a fixed message; no call is made.
                            act.showStatus("错误回调读取 getLastError()；地图加载、搜索和定位失败均显示真实错误。案例不输出授权 Key。");
                        }
                        case "delivery" -> {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://download.examplemap.example/download/android-apps.html#sdk-examples")));
                        }
                        default -> {
                            // Any action not listed above, including an empty one, is delegated to
                            // pendingTask.
                            act.pendingTask.runAction(action);
                        }
                    }
                } catch (final Exception error) {
                    // Catches the IllegalStateException and IllegalArgumentException thrown above
                    // as well as failures from the called methods, and reports each with the same
                    // prefix.
                    act.showStatus("案例未完成：" + error.getMessage());
                }

                break;
            }
        }
    }
}
