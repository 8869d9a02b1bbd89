/*
 * Carries one of four jobs, selected by kind, with six untyped slots that each branch casts back
 * to the types it expects. Kind 0 applies an offline map query result to the navigation fragment.
 * Kind 1 turns map database contents into GeoJSON strings and posts a StyleApplyTask. Kind 2
 * positions a collection page side bar relative to a status bar. Any other kind gives focus back
 * to a dialog's text field.
 */
package app.navigation2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapLayerType;
import app.offline.OfflineMapCache;
import offline.OfflineRouteCache;
import app.map3.RouteBand;
import app.examples.menu.TaskRunnable;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.Collections;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object result;
    public final Object data;
    public final Object map;
    public final Object style;
    public final Object callback;

    /**
     * Always builds a kind 1 task, storing the database in result and the layer type in data,
     * where kind 1 reads them.
     */
    public UiUpdateTask(BridgeCallback bridgeCallback, MapDataDatabase mapDataDatabase, MapLayerType mapLayerType, MapLibreMap mapLibreMap, Style style, TaskRunnable taskRunnable) {
        this.kind = 1;
        this.owner = bridgeCallback;
        this.result = mapDataDatabase;
        this.data = mapLayerType;
        this.map = mapLibreMap;
        this.style = style;
        this.callback = taskRunnable;
    }

    /**
     * The second and third arguments go to data and result respectively. If the kind does not
     * match the arguments, run fails with ClassCastException.
     */
    public UiUpdateTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int i) {
        this.kind = i;
        this.owner = obj;
        this.data = obj2;
        this.result = obj3;
        this.map = obj4;
        this.style = obj5;
        this.callback = obj6;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NavigationFragment f = (NavigationFragment) this.owner;
                OfflineRouteCache offlineRouteCache = (OfflineRouteCache) this.data;
                MapDataDatabase mapDataDatabase = (MapDataDatabase) this.result;
                String str = (String) this.map;
                RouteBand routeBand = (RouteBand) this.style;
                OfflineMapCache parseEntry = (OfflineMapCache) this.callback;
                // ignore results of a query that is no longer current
                if (f.containerLayout != null && f.locationPermissionHelper == offlineRouteCache && f.mapDatabase == mapDataDatabase && str.equals(f.cacheLabel) && routeBand == f.mapTileProvider) {
                    if (parseEntry == null) {
                        // With no data, the road, building and POI sources are cleared only while
                        // the catalog is not ready or the map follows the user. Otherwise the
                        // current layers stay as they are. During silent preparation the status
                        // message is suppressed, but the layers are still cleared.
                        if (!f.catalogReady || f.followingUser) {
                            f.alertsEnabled = false;
                            f.updateSource("roads", Collections.emptyList());
                            f.updateSource("buildings", Collections.emptyList());
                            f.updateSource("pois", Collections.emptyList());
                            if (!f.isSilentPreparation()) {
                                f.showStatusMessage(f.localize("\u5F53\u524D\u4F4D\u7F6E\u6CA1\u6709\u5DF2\u4E0B\u8F7D\u7684\u6CBF\u7EBF\u5730\u56FE\uFF0C\u5BFC\u822A\u8DEF\u7EBF\u4ECD\u4FDD\u7559"), false);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    parseEntry.applyResult(mapDataDatabase, false);
                    f.alertsEnabled = true;
                    View view = f.connectionBanner;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    f.refreshMapOverlays();
                    if (f.serviceBound2) {
                        NavigationForegroundService h = f.foregroundService;
                        if (h != null) {
                            // Roads go to the navigator only when the service is bound and its
                            // reference is set. They are copied into a new list first.
                            ArrayList roads = new ArrayList<>(mapDataDatabase.queryRoads());
                            h.checkMainThread();
                            h.navigator.setRoads(roads);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                BridgeCallback bridgeCallback = (BridgeCallback) this.owner;
                MapDataDatabase mapDataDatabase2 = (MapDataDatabase) this.result;
                MapLayerType layerType = (MapLayerType) this.data;
                MapLibreMap mapLibreMap = (MapLibreMap) this.map;
                Style style2 = (Style) this.style;
                Runnable runnable = (Runnable) this.callback;
                NavigationFragment fragment = bridgeCallback.owner;
                // Building, road and POI layers are serialized to JSON here, and StyleApplyTask
                // applies them later through the fragment's UI handler.
                String json = NavigationFragment.buildBuildingFeatureCollection(mapDataDatabase2.queryBuildings(), fragment.buildingLayerRenderer).toJson();
                String roadsJson = fragment.buildRoadFeatures(mapDataDatabase2.queryRoads()).toJson();
                ArrayList pois = mapDataDatabase2.queryPois();
                // With the POI layer type, the POI JSON is built from an empty list, yet the full
                // POI list is still passed along.
                String poisJson = fragment.buildPoiFeatures(layerType == MapLayerType.POI ? Collections.emptyList() : pois).toJson();
                fragment.uiHandler.post(new StyleApplyTask(bridgeCallback, mapLibreMap, mapDataDatabase2, style2, pois, json, roadsJson, poisJson, (TaskRunnable) runnable, layerType, 0));
                return;
            case 2:
                // place the side bar below the status bar, shrinking or hiding it when space runs out
                CollectionPageView collectionPageView = (CollectionPageView) this.owner;
                LinearLayout statusBar = (LinearLayout) this.data;
                boolean occupied = statusBar.getVisibility() == android.view.View.VISIBLE;
                int reserved = Integer.MAX_VALUE;
                if (occupied) {
                    reserved = statusBar.getTop() - collectionPageView.contentFrame.getPaddingTop() - collectionPageView.dp(12);
                }
                // Working in dp: reserved 300 leaves 300 - 148 = 152 ≥ 132, so the guide buttons
                // show and the bar is 132 tall at top max(148, 168) = 168, ending at 300. Reserved
                // 250 hides the buttons and gives a 44 bar at top 206.
                boolean showGuide = !occupied || reserved - collectionPageView.dp(148) >= collectionPageView.dp(132);
                ((Button) this.result).setVisibility(showGuide ? View.VISIBLE : View.GONE);
                ((Button) this.map).setVisibility(showGuide ? View.VISIBLE : View.GONE);
                int barHeight = !showGuide ? collectionPageView.dp(44) : collectionPageView.dp(132);
                int top = occupied ? Math.max(collectionPageView.dp(148), reserved - barHeight) : collectionPageView.dp(152);
                // The bar is hidden if even the minimum top of 148 dp cannot fit it. For example,
                // with reserved 180, 148 + 44 = 192 overflows.
                boolean hidden = occupied && top + barHeight > reserved;
                LinearLayout bar = (LinearLayout) this.style;
                bar.setVisibility(hidden ? View.GONE : View.VISIBLE);
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) this.callback;
                // Layout params are reassigned only when they change, because setLayoutParams
                // requests a new layout pass.
                if (params.gravity != 53 || params.topMargin != top) {
                    params.gravity = 53;
                    params.topMargin = top;
                    bar.setLayoutParams(params);
                    return;
                }
                return;
            default:
                EditText[] editTextArray = (EditText[]) this.owner;
                boolean[] zArray = (boolean[]) this.data;
                Dialog dialog = (Dialog) this.result;
                Activity activity = (Activity) this.map;
                android.view.View view2 = (android.view.View) this.style;
                Window window = (Window) this.callback;
                EditText editText = editTextArray[0];
                // Every condition must hold: the flag is set, the dialog and activity are alive,
                // the view has window focus and the field can take touch focus. Both array slots
                // are read when run executes, so changes made after posting are seen.
                if (zArray[0] && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed() && view2.hasWindowFocus() && editText != null && editText.isAttachedToWindow() && editText.isEnabled() && editText.isFocusableInTouchMode()) {
                    android.view.View focused = window.getCurrentFocus();
                    // Focus moves only when nothing holds it or something other than an EditText
                    // does, so another text field keeps its focus.
                    if (!(focused instanceof EditText) || focused == editText) {
                        if (!editText.hasFocus()) {
                            editText.requestFocus();
                        }
                    }
                }
        }
    }
}
