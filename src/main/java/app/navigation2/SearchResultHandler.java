/*
 * Result callback whose behaviour depends on mode. Mode 0 handles a direct place lookup for a
 * navigation fragment and, on HTTP 404, retries as a text search with a mode-1 handler. Mode 1
 * picks one place from the search results or shows the list. Any other mode shows a selected area,
 * highlights it and fits the camera to it. onSizeChanged ignores mode and casts owner to the
 * foreground service. requestId is compared with a fragment counter so that late replies are
 * dropped.
 */
package app.navigation2;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.geo2.LatLng2;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation4.ProgressUpdateTask;
import app.navigation4.SizeListener;
import app.poi.Poi;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class SearchResultHandler implements ResultCallback, SizeListener {
    public final int mode;
    public final ComponentCallbacks owner;
    public final int requestId;
    public final Object query;

    public SearchResultHandler(NavigationFragment owner, int requestId, String query, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.requestId = requestId;
        this.query = query;
    }

    public SearchResultHandler(NavigationForegroundService owner, ZallenoRoute query, int requestId) {
        this.mode = 3;
        this.owner = owner;
        this.query = query;
        this.requestId = requestId;
    }

    @Override
    public void onResult(Object result, ServiceException error) {
        switch (this.mode) {
            case 0:
                ZallenoPoi poi = (ZallenoPoi) result;
                NavigationFragment f = (NavigationFragment) this.owner;
                // Drops the reply if the step index has changed, the panel is gone or the fragment
                // is detached.
                if (requestId != f.currentStepIndex || f.bottomPanel3 == null || !f.isAdded()) return;
                if (poi != null) {
                    f.rememberPlace(poi);
                    f.showPlace(poi);
                } else if (error != null && error.httpStatus == 404) f.search((String) query, new SearchResultHandler((NavigationFragment) this.owner, requestId, (String) query, 1));
                else f.showStatusMessage(f.localize("地址查询失败，请稍后重试"), false);
                return;
            case 1:
                RouteData search = (RouteData) result;
                NavigationFragment f2 = (NavigationFragment) owner;
                if (requestId != f2.currentStepIndex || f2.bottomPanel3 == null || !f2.isAdded()) return;
                if (error != null) {
                    f2.showStatusMessage(f2.localize("地址查询失败，请稍后重试"), false);
                    return;
                }
                
                // The search history is kept in private preferences. The last chosen id is stored
                // under "place:" plus the query, and Long.MIN_VALUE is returned when nothing is
                // stored.
                SharedPreferences preferences = f2.requireContext().getSharedPreferences("zalleno-search-history", Context.MODE_PRIVATE);
                String name = (String) query;
                long recentId = preferences.getLong("place:" + name, Long.MIN_VALUE);
                ZallenoPoi selectedPoi = null;
                int exactMatches = 0;
                // Counts exact name matches; selectedPoi ends as the last one found.
                for (ZallenoPoi candidate : (List<ZallenoPoi>) search.pois) {
                    if (candidate.getName().equals(name)) {
                        selectedPoi = candidate;
                        exactMatches++;
                    }
                }
                // a single exact name match is only taken when the result set is complete
                if (!(exactMatches == 1 && search.nameMatches.isEmpty() && !search.parentUnmatched))
                    selectedPoi = null;
                // A remembered id overrides the name rule, and the first candidate with that id
                // wins. Example: if two results are named exactly as the query, the name rule
                // yields none, but a third result whose id is stored is still shown.
                for (ZallenoPoi candidate : (List<ZallenoPoi>) search.pois) {
                    if (candidate.getId() == recentId) {
                        selectedPoi = candidate;
                        break;
                    }
                }
                if (selectedPoi != null) {
                    f2.rememberPlace(selectedPoi);
                    f2.showPlace(selectedPoi);
                } else
                    f2.showSearchResults(search);
                return;
            default:
                String id = (String) query;
                Poi feature = (Poi) result;
                NavigationFragment f3 = (NavigationFragment) owner;
                // Other modes are guarded by pendingCountdown instead of currentStepIndex.
                if (requestId == f3.pendingCountdown && f3.isAdded() && f3.getView() != null) {
                    // Cleared before the error check, so a failed request also ends the
                    // preparation.
                    f3.activePreparation = null;
                    if (error == null && feature != null) {
                        // Running navigation is stopped and the camera unlocked before the new
                        // destination is set.
                        if (f3.isNavigating) { f3.stopNavigation2(); f3.setCameraLocked(false); }
                        f3.destinationSelected(new ZallenoLatLng(feature.location.latitude, feature.location.longitude), feature.name, null, true);
                        String geometry = feature.geometry; LatLng2 point = feature.location;
                        Point target = Point.fromLngLat(point.longitude, point.latitude);
                        String name2 = feature.name;
                        // Drawing the area needs a loaded style; without one only the destination
                        // is set.
                        if (f3.mapLibreMap != null && f3.mapLibreMap.getStyle() != null) {
                            try {
                                // An empty geometry gives a point feature, which produces no rings
                                // and so no camera move. Otherwise the geometry JSON is wrapped in
                                // a Feature.
                                Feature area = geometry.isEmpty() ? Feature.fromGeometry(target) : Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + geometry + "}");
                                Feature highlighted = f3.defaultPoiType.showSelectedArea(f3.mapLibreMap.getStyle(), id, area, target, name2, f3.mapLibreMap.getZoom());
                                if (f3.buildingLayer != null) f3.buildingLayer.setSelectedArea(highlighted);
                                ArrayList<List<Point>> rings = new ArrayList<>();
                                // Every ring of a polygon or multipolygon, holes included, feeds
                                // the bounds.
                                if (area.geometry() instanceof Polygon) rings.addAll(((Polygon) area.geometry()).coordinates());
                                else if (area.geometry() instanceof MultiPolygon) for (List<List<Point>> polygon : ((MultiPolygon) area.geometry()).coordinates()) rings.addAll(polygon);
                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                for (List<Point> ring : rings) for (Point ringPoint : ring) boundsBuilder.include(new LatLng(ringPoint.latitude(), ringPoint.longitude()));
                                // The back callback is registered once and then updated on each
                                // area. The camera animates to the bounds with 56 dp of padding.
                                if (!rings.isEmpty()) { f3.cameraBounds = boundsBuilder.build(); if (f3.backCallback == null) { f3.backCallback = new BackPressCallback(f3, 1); f3.requireActivity().a().a(f3.getViewLifecycleOwner(), f3.backCallback); } f3.updateBackCallback(); f3.mapLibreMap.animateCamera(CameraUpdateFactory.newLatLngBounds(f3.cameraBounds, f3.dpToPx(56))); }
                            } catch (RuntimeException ex) { Log.w("ExampleMapArea", "Cannot render area", ex); }
                        }
                    } else f3.showStatusMessage(f3.localize("区域详情加载失败"), false);
                }
                return;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        NavigationForegroundService service = (NavigationForegroundService) owner;
        // The size change is posted to the service's main handler with the route and requestId, so
        // the update runs there and not on the caller's thread.
        service.mainHandler.post(new ProgressUpdateTask(service, (ZallenoRoute) query, requestId, width, height));
    }
}
