/*
 * Runs one example action on the main activity, with the constructor's mode choosing the action.
 * Most modes forward straight to a MainActivity method. Others open a list dialog answered by
 * ChoiceClickListener, send a reverse geocoding request, or draw a set of sample overlays around
 * the selected point. Nothing is caught here, so an exception from any action reaches whoever runs
 * the runnable.
 */
package app.examples.menu;

import app.navigation2.RequestHandler;

import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.geo2.PolylineOptions2;
import app.geo2.CircleOptions;

import app.map.MapController;
import app.map.PolygonHandle;

import app.compat2.MapUtils;

import app.geocode.GeocodingCallback;
import app.geocode.GeocodingClient;
import app.geocode.LocationQuery;

import android.app.AlertDialog;

import cn.zalleno.examples.general.MainActivity;

import app.maps.core.BaseSingleton;

import java.util.ArrayList;
import java.util.Arrays;

import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;

public final class DemoTaskRunnable
        implements Runnable {

    // Selects which example action this runnable performs.
    private final int mode;

    private final MainActivity activity;

    /**
     * Modes 0 to 16 each have a branch, and any other value opens the example category dialog.
     */
    public DemoTaskRunnable(MainActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity act = this.activity;

        switch (this.mode) {
            case 0: {
                act.searchPoi(false, false);
                break;
            }
            case 1: {
                act.suggestPlaces();
                break;
            }
            case 2: {
                act.startLocating(false);
                break;
            }
            case 3: {
                act.startLocating(true);
                break;
            }
            case 4: {
                act.stopLocating();
                break;
            }
            case 5: {
                // Answered by ChoiceClickListener mode 1, whose index order AUTO, DAY, NIGHT
                // matches these three items.
                new AlertDialog.Builder(act)
                        .setTitle("MapTheme：嵌入式地图配色")
                        .setItems(new String[]{"AUTO · 跟随宿主", "DAY · 白天", "NIGHT · 夜间"}, new ChoiceClickListener(act, 1))
                        .show();
                break;
            }
            case 6: {
                // Modes 6 and 7 copy the current selectedPoint into origin or destination and then
                // refresh the coordinate text.
                act.origin = act.selectedPoint;
                act.updateCoordinateText();
                break;
            }
            case 7: {
                act.destination = act.selectedPoint;
                act.updateCoordinateText();
                break;
            }
            case 8: {
                act.planRoute(false);
                break;
            }
            case 9: {
                act.planRoute(true);
                break;
            }
            case 10: {
                act.searchPoi(true, false);
                break;
            }
            case 11: {
                final GeocodingClient client = act.geocoder;
                // The selected point is converted with toRoutePoint and wrapped with 1000.0F and
                // "gps" in a normalized LocationQuery. GeocodingCallback mode 0 receives the
                // result, while the status shows a waiting message.
                final LocationQuery query = new LocationQuery(MainActivity.toRoutePoint(act.selectedPoint), 1000.0F, "gps").normalize();
                client.execute(new RequestHandler(client, 6, query), new GeocodingCallback(client, 0));
                act.showStatus("正在查询选定位置的地址…");
                break;
            }
            case 12: {
                LatLng2 point = act.selectedPoint;
                // Point a lies 0.001 degrees north and east of the selected point, and b lies
                // 0.002 degrees east, so the three points form a small triangle. The distance to a
                // shown at the end is about 157 m at the equator and nearer 111 m at high
                // latitudes, because a degree of longitude shrinks with latitude.
                LatLng2 a = new LatLng2(point.latitude + 0.001, 0.001 + point.longitude);
                LatLng2 b = new LatLng2(point.latitude, point.longitude + 0.002);

                // 1) 制点：可拖动的示例标记。
                final MarkerOptions2 marker = new MarkerOptions2();
                marker.position = point;
                marker.title = "示例标记";
                marker.snippet = "长按拖动；点击显示信息窗";
                marker.draggable = true;
                act.map.addMarker(marker).showInfo();

                // 2) 制线：连接当前点与相邻两点。
                final PolylineOptions2 line = new PolylineOptions2();
                line.points.addAll(Arrays.asList(new LatLng2[]{point, a, b}));
                // Colours are ARGB. The line is opaque, the polygon fill 0x221268E5 reuses the
                // same blue at alpha 0x22 (about 13 percent), and the circle fill uses that low
                // alpha too.
                line.color = 0xFF1268E5;
                line.setWidth(4.0F);
                act.map.addPolyline(line);

                // 3) 制面：基于三个点生成半透明填充多边形。
                final MapController controller = act.map;
                // The polygon is added through the controller's underlying MapLibre map and its
                // handle is recorded in controller.polygons. The list holds exactly three points
                // here, so the size check passes.
                final ArrayList<LatLng2> polygonPoints = new ArrayList<>(Arrays.asList(point, a, b));
                controller.checkMainThread();
                if (new ArrayList<>(polygonPoints).size() < 3) {
                    throw new IllegalArgumentException("Polygon needs three points");
                }
                final PolygonOptions options = new PolygonOptions().addAll(MapController.toLatLngList(new ArrayList<>(polygonPoints)))
                        .fillColor(0x221268E5).strokeColor(0xFF1268E5);
                final Polygon polygon = controller.map.addPolygon(options);
                controller.polygons.add(new PolygonHandle(controller, polygon));

                // 4) 制圆：以当前点为圆心。
                final CircleOptions circle = new CircleOptions();
                circle.center = point;
                circle.setRadius(60.0);
                circle.fillColor = 0x2222BB88;
                act.map.addCircle(circle);

                // Math.round turns the haversine distance, in metres as the message states, into a
                // whole number.
                act.showStatus("已绘制点、线、面、圆；清理按钮移除覆盖物。直线距离约 " + Math.round(MapUtils.haversineDistance(point, a)) + " 米。");
                break;
            }
            case 13: {
                act.clearOverlays();
                break;
            }
            case 14: {
                BaseSingleton.launch(act);
                break;
            }
            case 15: {
                act.startDeliveryNavigation();
                break;
            }
            case 16: {
                act.showHostThemeChooser();
                break;
            }
            // The item order must match the indices that ChoiceClickListener mode 2 reads; the
            // seventh item falls to that mode's default branch and opens the documentation link.
            default: {
                new AlertDialog.Builder(act)
                        .setTitle("SDK 示例分类")
                        .setItems(new String[]{"地图 / 绘制 / 编辑 / 图层", "搜索 / 地理编码 / 路线约束", "离线坐标转换", "导航 / 步行 / 定位源", "后台服务 / NavigationView", "离线底图", "接口文档"}, new ChoiceClickListener(act, 2))
                        .show();
            }
        }
    }
}
