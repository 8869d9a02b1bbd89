/*
 * Answers item taps from list dialogs opened elsewhere in the examples. The constructor's mode
 * tells which dialog's items the tapped index is read against. Every branch works on the stored
 * MainActivity, either reading and writing its public fields (map, waypoint, routeFilter,
 * avoidPolygons, routeMode) or calling its helper methods. Some branches open a further dialog
 * that is answered by a new instance of this class with another mode; for example, mode 3's
 * strategy item leads to mode 7, and the route strategy is stored there. Modes 2 and 3 catch any
 * exception and report its message through showStatus, while the other modes let exceptions reach
 * the dialog's caller.
 */
package app.examples.menu;

import app.navigation2.RequestHandler;

import app.geo2.LatLng2;

import app.map.MapController;
import app.map.PolygonHandle;
import app.map.ThemeMode;

import app.maps.core.BaseSingleton;

import app.poi.Poi;
import app.poi.PoiSearch;
import app.poi.ResultDialogCallback;

import app.geocode.TextQuery;

import app.geocode.GeocodingCallback;
import app.geocode.GeocodingClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.zalleno.examples.general.MainActivity;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChoiceClickListener
        implements DialogInterface.OnClickListener {

    // Selects which dialog this listener answers.
    private final int mode;

    private final MainActivity activity;

    /**
     * Takes the activity that every branch reads and changes. Mode values 0 to 6 have their own
     * branches; any other value, such as the 7 used by the strategy dialog, takes the default
     * branch.
     */
    public ChoiceClickListener(MainActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final MainActivity act = this.activity;

        // The label lets a break inside mode 3's nested switch leave this outer switch at once.
        act:
        switch (this.mode) {
            case 0: {
                BaseSingleton.launch(act);
                break act;
            }
            // Mode 1 answers the MapTheme dialog in DemoTaskRunnable, and mode 4 repeats the same
            // steps for the theme dialog opened by MenuActionListener.
            case 1: {
                final MapController controller = act.map;
                // The array order must match the dialog items: which 0 gives AUTO, 1 gives DAY and
                // 2 gives NIGHT. An index of 3 or more throws ArrayIndexOutOfBoundsException
                // before the controller is touched.
                final ThemeMode[] values = new ThemeMode[]{ThemeMode.AUTO, ThemeMode.DAY, ThemeMode.NIGHT};
                final ThemeMode theme = values[which];

                controller.checkMainThread();
                Objects.requireNonNull(theme);
                controller.themePreference = theme;
                controller.themeMode = null;
                controller.updateTheme(true);

                break act;
            }
            case 2: {
                try {
                    // Indices follow the seven items of the category dialog in DemoTaskRunnable's
                    // default branch. Index 6, the last item, falls to the default here and opens
                    // the documentation link.
                    switch (which) {
                        case 0 -> {
                            act.pendingTask.showMenu();
                        }
                        case 1 -> {
                            act.showServiceMenu();
                        }
                        case 2 -> {
                            act.showCoordinateConverter();
                        }
                        case 3 -> {
                            act.openNavigationExamples();
                        }
                        case 4 -> {
                            act.openServiceNavigation();
                        }
                        case 5 -> {
                            act.openOfflineMap();
                        }
                        default -> {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://doc.examplemap.example/android/index.html")));
                        }
                    }
                } catch (Exception e) {
                    // The exception message is shown without a prefix, unlike mode 3.
                    act.showStatus(e.getMessage());
                }
                break act;
            }
            // Indices 0 to 6 pick search and route-preview actions, and any other index clears
            // every route constraint.
            case 3: {
                try {
                    switch (which) {
                        // Resets waypoint, routeFilter and avoidPolygons together, using an empty
                        // string and an empty list rather than null for the last two.
                        default: {
                            act.waypoint = null;
                            act.routeFilter = "";
                            act.avoidPolygons = Collections.emptyList();
                            act.showStatus("驾车预览约束已清除");
                            break act;
                        }
                        case 0: {
                            // Both a selected POI and the search client must exist. If either is
                            // missing, the same prompt is thrown and then shown by the catch
                            // below.
                            final Poi poi = act.selectedPoi;

                            if (poi == null) throw new IllegalStateException("请先搜索并选择一个 POI");

                            final PoiSearch search = act.poiSearch;

                            if (search == null) throw new IllegalStateException("请先搜索并选择一个 POI");

                            final String placeId = poi.id;

                            // The id must match one of three shapes. The first is digits with an
                            // optional building- or water- prefix (e.g. building-42). The second
                            // is area- followed by an 8-4-4-4-12 lowercase hex id. The third is a
                            // 1 to 64 character prefix, then a poi, building or water tag, then
                            // digits, all separated by colons (e.g. src_1:poi:7). A null id, or
                            // one like abc, is rejected before any request is sent.
                            if (placeId == null
                                    || !placeId.matches("(?:(?:building|water)-)?[0-9]+|area-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}|[A-Za-z0-9_-]{1,64}:(?:poi|building|water):[0-9]+")) {
                                throw new IllegalArgumentException("Examplemap place ID required");
                            }

                            search.execute(new RequestHandler(search, 11, placeId), new ResultDialogCallback(search, 1));

                            break act;
                        }
                        case 1: {
                            // Repeats the last kind of search, nearby or not as held in
                            // act.nearby, with the second flag set. MenuActionListener's paging
                            // action makes the same call.
                            act.searchPoi(act.nearby, true);
                            break act;
                        }
                        case 2: {
                            final GeocodingClient client = act.geocoder;
                            // The search box text is only trimmed, so an empty box still sends a
                            // request.
                            final TextQuery query = new TextQuery(act.searchInput.getText().toString().trim());
                            client.execute(new RequestHandler(client, 7, query), new GeocodingCallback(client, 1));
                            act.showStatus("正在按名称查询坐标…");
                            break act;
                        }
                        case 3: {
                            // The strategy picked here is handled by mode 7, the default branch at
                            // the end.
                            new AlertDialog.Builder(act)
                                    .setTitle("驾车预览策略")
                                    .setItems(new String[]{"时间最短", "距离最短"}, new ChoiceClickListener(act, 7))
                                    .show();
                            break act;
                        }
                        case 4: {
                            // Takes the current selectedPoint as the single waypoint, replacing
                            // any earlier one.
                            act.waypoint = MainActivity.toRoutePoint(act.selectedPoint);
                            act.showStatus("驾车预览途经点已设置：".concat(MainActivity.formatCoordinate(act.selectedPoint)));
                            break act;
                        }
                        case 5: {
                            // Road and area avoidance exclude each other here: setting the road
                            // filter empties avoidPolygons, and the polygon branch below empties
                            // routeFilter.
                            act.routeFilter = act.searchInput.getText().toString().trim();
                            act.avoidPolygons = Collections.emptyList();
                            act.showStatus("驾车预览避让道路：" + act.routeFilter);
                            break act;
                        }
                        case 6: {
                            // The current polygon comes from pendingTask and may be null. A null
                            // polygon, or one with fewer than three points, is refused with a
                            // prompt to draw one.
                            final PolygonHandle polygon = (PolygonHandle) act.pendingTask.currentPolygon;

                            final List<LatLng2> points = polygon == null ? Collections.emptyList() : polygon.toPoints();

                            if (points.size() < 3) throw new IllegalStateException("请先绘制多边形");

                            // Each vertex goes through toRoutePoint, and the list becomes the only
                            // avoid area; a drawn triangle, for instance, yields one list of three
                            // route points.
                            final List coords = new ArrayList();

                            for (final LatLng2 point : points) coords.add(MainActivity.toRoutePoint(point));

                            act.avoidPolygons = Collections.singletonList(coords);
                            act.routeFilter = "";
                            act.showStatus("已设置多边形避让区域，请点驾车规划验证");
                            break act;
                        }
                    }
                } catch (Exception e) {
                    act.showStatus("调用失败：" + e.getMessage());
                }
                // Reached only after an exception was caught, since every inner branch leaves
                // through break act.
                break act;
            }
            // Same steps as mode 1, for the theme dialog opened by MenuActionListener.
            case 4: {
                final MapController controller = act.map;
                final ThemeMode[] values = new ThemeMode[]{ThemeMode.AUTO, ThemeMode.DAY, ThemeMode.NIGHT};
                final ThemeMode theme = values[which];

                controller.checkMainThread();
                Objects.requireNonNull(theme);
                controller.themePreference = theme;
                controller.themeMode = null;
                controller.updateTheme(true);

                break act;
            }
            // The index order matches the language dialog in MenuActionListener: 0 gives zh-CN, 1
            // gives en-US and 2 gives my-MM. apply() updates the in-memory preferences at once, so
            // the activity rebuilt by recreate() can read the new value.
            case 5: {
                act.getPreferences(Activity.MODE_PRIVATE)
                        .edit()
                        .putString("language", new String[]{"zh-CN", "en-US", "my-MM"}[which])
                        .apply();
                act.recreate();
                break act;
            }
            // Mode 6 answers MenuActionListener's policy dialog and mode 7 answers the strategy
            // dialog above. Both store the tapped index as routeMode (0 for shortest time, 1 for
            // shortest distance) and differ only in the status text.
            case 6: {
                act.routeMode = which;
                act.showStatus("策略已设置，点击驾车重新规划");
                break act;
            }
            default: {
                act.routeMode = which;
                act.showStatus(which == 0 ? "已选择时间最短" : "已选择距离最短");
                break act;
            }
        }
    }
}
