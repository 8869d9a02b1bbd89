/*
 * Handles map taps for two kinds of owner, chosen by the type code given at construction. With
 * type 0 the target is a navigation fragment. A tap is resolved in priority order: labels from the
 * cartographic overlay, then rendered POI, building and area features, then nearby route lines for
 * switching or re-selecting a route, then a road line for a route request, and finally the active
 * collection mode. Any other type treats the target as a map controller and offers the tap to its
 * annotation listeners, then to its point-select listener. Returning true consumes the tap.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalleno.mapsdk.api.CollectionMode;
import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.DwellDetector;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.DualValue;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import app.examples.menu.DialogClickHandler;
import app.examples.menu.PoiDialogListener;
import app.geo2.LatLng2;
import app.guidance.WeightMode;
import app.location.RouteMatcher;
import app.map.AnnotationListener;
import app.map.MapController;
import app.map.PointSelectListener;
import app.offline2.DispatchRunnable;
import app.route.NavigationHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * The target is cast according to type on every click, so a type and target that do not match fail
 * with ClassCastException.
 */
public final class MapClickHandler implements MapLibreMap.OnMapClickListener {

    /**
     * 0 selects the navigation-fragment behaviour; every other value selects the map-controller
     * behaviour.
     */
    public final int type;
    public final Object target;

    public MapClickHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onMapClick(LatLng latLng) {
        switch (type) {
            case 0: {
                NavigationFragment f = ((NavigationFragment) target);
                // The tap is handled here unless a bound service is navigating a pending route; in
                // that case false is returned, so the tap is not consumed.
                if (!f.serviceBound2 || f.pendingRoute == null || !f.isNavigating) {
                    // With map clicks disabled the tap is swallowed without clearing search state
                    // or checking anything else.
                    if (!f.mapClicksEnabled) {
                        return true;
                    }
                    f.clearSearchState();
                    // The tapped coordinate is built once and reused by the collection-mode
                    // branches at the end.
                    ZallenoLatLng tapped = new ZallenoLatLng(latLng.getLatitude(), latLng.getLongitude());
                    List<DualValue> labelEntries;
                    // Overlay labels are only looked at while browsing, which means no collection
                    // mode, not navigating and an overlay present.
                    if (f.collectionMode != CollectionMode.NONE || f.isNavigating || f.buildingLayer == null) {
                        labelEntries = Collections.emptyList();
                    } else {
                        PointF tapScreenPoint = f.mapLibreMap.getProjection().toScreenLocation(latLng);
                        CartographicLabelView cartographicLabelView = f.buildingLayer;
                        float tapX = tapScreenPoint.x;
                        float tapY = tapScreenPoint.y;
                        // The overlay needs its icon table and its map, and the tap must fall
                        // inside its viewport bounds; otherwise no labels are gathered.
                        if (cartographicLabelView.iconFactory != null && cartographicLabelView.map != null
                                && cartographicLabelView.getViewportBounds().contains(tapX, tapY)) {
                            // Keying by the feature's key property merges hits from the name, icon
                            // and dot layers of one label into a single entry, and LinkedHashMap
                            // keeps first-hit order.
                            LinkedHashMap<String, DualValue> entriesByKey = new LinkedHashMap<>();
                            // The query box is 20 dp square around the tap. At density 3 the half
                            // size is 30 px, so a tap at (100, 200) queries (70, 170) to (130,
                            // 230).
                            float halfSize = cartographicLabelView.density * 10.0f;
                            for (Feature feature : cartographicLabelView.map.queryRenderedFeatures(
                                    new RectF(tapX - halfSize, tapY - halfSize, tapX + halfSize, halfSize + tapY),
                                    "cartographic-names", "cartographic-icons", "cartographic-dots")) {
                                String stringProperty = feature.getStringProperty("key");
                                // Features whose key has no entry in the icon table are dropped.
                                DualValue otherItem = ((Map<String, DualValue>) cartographicLabelView.iconFactory.icons).get(stringProperty);
                                if (otherItem != null) {
                                    entriesByKey.put(stringProperty, otherItem);
                                }
                            }
                            labelEntries = new ArrayList<>(entriesByKey.values());
                        } else {
                            labelEntries = Collections.emptyList();
                        }
                    }
                    ArrayList choiceNames = new ArrayList();
                    ArrayList choiceActions = new ArrayList();
                    // choiceNames and choiceActions grow in step, so index i of one belongs to
                    // index i of the other. Entries with a first value dispatch directly with code
                    // 1; the rest are looked up by id.
                    for (DualValue item : labelEntries) {
                        if (item.first != null) {
                            choiceNames.add(item.second);
                            choiceActions.add(new DispatchRunnable(f, 1, item));
                        } else {
                            long entryId = item.timestamp;
                            // A set flag means the id names a building. Only a verified-named
                            // building with that id qualifies, the first match ends the scan, and
                            // an id with no match adds no choice.
                            if (item.flag) {
                                Iterator<ZallenoBuilding> buildingIt = f.mapDatabase.queryBuildings().iterator();
                                while (true) {
                                    if (!buildingIt.hasNext()) {
                                        break;
                                    }
                                    ZallenoBuilding rect = buildingIt.next();
                                    if (rect.getId() == entryId && MapUtils.isVerifiedNamed(rect)) {
                                        choiceNames.add(rect.getName());
                                        choiceActions.add(new DispatchRunnable(f, 2, rect));
                                        break;
                                    }
                                }
                            } else {
                                // Otherwise the id is matched against the navigation points, with
                                // code 3 for the dispatch.
                                Iterator<ZallenoPoi> poiIt = f.getNavigationPoints().iterator();
                                while (true) {
                                    if (!poiIt.hasNext()) {
                                        break;
                                    }
                                    ZallenoPoi zallenoPoi = poiIt.next();
                                    if (zallenoPoi.getId() == entryId) {
                                        choiceNames.add(zallenoPoi.getName());
                                        choiceActions.add(new DispatchRunnable(f, 3, zallenoPoi));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // With no label choices the tap falls through to rendered features, route
                    // lines and then collection modes, and each stage returns as soon as it
                    // handles the tap.
                    if (choiceActions.isEmpty()) {
                        if (f.collectionMode == CollectionMode.NONE && !f.isNavigating) {
                            MapLibreMap mapLibreMap = f.mapLibreMap;
                            if (mapLibreMap != null) {
                                // Point query at the exact tap position. The first POI feature
                                // whose numeric id matches a navigation point is selected and
                                // consumes the tap.
                                for (Feature poiFeature : mapLibreMap.queryRenderedFeatures(
                                        mapLibreMap.getProjection().toScreenLocation(latLng), "poi-label", "poi-symbol", "poi-dot")) {
                                    if (poiFeature.hasProperty("id")) {
                                        long poiId = poiFeature.getNumberProperty("id").longValue();
                                        Iterator<ZallenoPoi> poiIt = f.getNavigationPoints().iterator();
                                        while (true) {
                                            if (!poiIt.hasNext()) {
                                                break;
                                            }
                                            ZallenoPoi next = poiIt.next();
                                            if (next.getId() == poiId) {
                                                f.selectPoi(next);
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Buildings are tried only after POIs, so a matching POI under the tap
                        // wins over the building it sits in.
                        if (f.collectionMode == CollectionMode.NONE && !f.isNavigating) {
                            MapLibreMap buildingMap = f.mapLibreMap;
                            if (buildingMap != null) {
                                for (Feature buildingFeature : buildingMap.queryRenderedFeatures(
                                        buildingMap.getProjection().toScreenLocation(latLng),
                                        "building-name", "building-other-name", "building-icon", "building-point", "building-fill")) {
                                    if (buildingFeature.hasProperty("id")) {
                                        long buildingId = buildingFeature.getNumberProperty("id").longValue();
                                        Iterator<ZallenoBuilding> buildingIt = f.mapDatabase.queryBuildings().iterator();
                                        while (true) {
                                            if (!buildingIt.hasNext()) {
                                                break;
                                            }
                                            ZallenoBuilding rect2 = buildingIt.next();
                                            if (rect2.getId() == buildingId && MapUtils.isVerifiedNamed(rect2)) {
                                                // selectedBuilding is set before selectPoi runs.
                                                // selectPoi receives the database POI nearest to
                                                // that building.
                                                f.selectedBuilding = rect2;
                                                f.selectPoi(MapUtils.findNearestPoi(rect2, f.mapDatabase.queryPois()));
                                                return true;
                                            }
                                        }
                                    }
                                }
                                // Area polygons are the last feature check, and the areaId string
                                // of the first feature carrying one starts a search.
                                MapLibreMap areaMap = f.mapLibreMap;
                                for (Feature areaFeature : areaMap.queryRenderedFeatures(
                                        areaMap.getProjection().toScreenLocation(latLng),
                                        "map-area-fill", "map-area-line")) {
                                    if (areaFeature.hasProperty("areaId")) {
                                        f.requestSearch(areaFeature.getStringProperty("areaId"));
                                        return true;
                                    }
                                }
                            }
                        }
                        NavigationHub routeHub = f.routeHub;
                        // Route picking is skipped during collection and in walking mode.
                        if (f.collectionMode == CollectionMode.NONE && f.travelMode != TravelMode.WALKING) {
                            MapLibreMap routeMap = f.mapLibreMap;
                            // It also needs a current route and arrivalNotified3 unset.
                            if (routeMap != null && f.currentRoute != null && !f.arrivalNotified3) {
                                PointF tapScreenPoint2 = routeMap.getProjection().toScreenLocation(latLng);
                                // bestDistance starts at the 20 dp threshold, so another route can
                                // only be picked if one of its segments lies within 20 dp of the
                                // tap.
                                double bestDistance = f.dpToPx(20);
                                // Candidates are the waypoint routes plus the current route, which
                                // is added once if absent.
                                ArrayList candidateRoutes = new ArrayList(f.waypoints);
                                if (!candidateRoutes.contains(f.currentRoute)) {
                                    candidateRoutes.add(f.currentRoute);
                                }
                                // The current route's closest segment is tracked apart from the
                                // others, so it can serve both as a bar to switching and as a
                                // re-select target.
                                double currentRouteDistance = Double.POSITIVE_INFINITY;
                                ZallenoRoute tappedRoute = null;
                                for (ZallenoRoute candidate : (ArrayList<ZallenoRoute>) candidateRoutes) {
                                    List<ZallenoLatLng> geometry = candidate.getGeometry();
                                    // Each pair of consecutive geometry points forms one
                                    // screen-space segment, so a route with fewer than two points
                                    // adds nothing.
                                    for (int i = 1; i < geometry.size(); i++) {
                                        PointF routePointA = f.mapLibreMap.getProjection().toScreenLocation(NavigationFragment.toMapLibreLatLng(
                                                geometry.get(i - 1)));
                                        PointF routePointB = f.mapLibreMap.getProjection().toScreenLocation(NavigationFragment.toMapLibreLatLng(
                                                geometry.get(i)));
                                        float bx = routePointB.x;
                                        float ax = routePointA.x;
                                        double dx = bx - ax;
                                        float by = routePointB.y;
                                        float ay = routePointA.y;
                                        double dy = by - ay;
                                        // Point-to-segment projection: the tap's position along A
                                        // to B is clamped to [0, 1], and a zero-length segment
                                        // keeps 0 and measures to A. For example, A(0,0), B(10,0)
                                        // and a tap at (4,3) give 0.4, nearest point (4,0),
                                        // distance 3.
                                        double lengthSquared = (dy * dy) + (dx * dx);
                                        double projection = 0.0d;
                                        if (lengthSquared != 0.0d) {
                                            double alongX = (tapScreenPoint2.x - ax) * dx;
                                            projection = Math.max(0.0d, Math.min(1.0d, ((tapScreenPoint2.y - ay) * dy + alongX) / lengthSquared));
                                        }
                                        // Screen distance from the tap to the nearest point of this segment
                                        double distanceToPath = Math.hypot(tapScreenPoint2.x - routePointA.x - dx * projection,
                                                tapScreenPoint2.y - routePointA.y - projection * dy);
                                        // The current route never becomes tappedRoute. Among the
                                        // other routes the strictly closest segment wins, so on a
                                        // tie the earlier candidate stays.
                                        if (candidate == f.currentRoute) {
                                            currentRouteDistance = Math.min(currentRouteDistance, distanceToPath);
                                        } else if (distanceToPath < bestDistance) {
                                            bestDistance = distanceToPath;
                                            tappedRoute = candidate;
                                        }
                                    }
                                }
                                // Switch routes only if the other route is clearly closer than the current one
                                if (tappedRoute != null && bestDistance + f.dpToPx(2) >= currentRouteDistance) {
                                    // With 2 dp equal to 6 px at density 3, another route at 8 px
                                    // against the current one at 9 px gives 8 + 6 ≥ 9, so the
                                    // switch is dropped. The other route must be more than 2 dp
                                    // closer.
                                    tappedRoute = null;
                                }
                                // Both the camera matcher and the dwell detector are reset on the
                                // switch path and on the re-select path.
                                RouteMatcher cameraController = f.cameraState;
                                DwellDetector dwellDetector = f.deviceLocationManager;
                                if (tappedRoute != null) {
                                    cameraController.reset();
                                    dwellDetector.reset();
                                    f.pendingRequestCount++;
                                    // The weight mode is found by identity of the cached route. If
                                    // no entry holds this exact object, sortMode keeps its
                                    // previous value.
                                    Iterator<Map.Entry<WeightMode, ZallenoRoute>> entryIt = f.cacheByMode.entrySet().iterator();
                                    while (entryIt.hasNext()) {
                                        Map.Entry<WeightMode, ZallenoRoute> entry = entryIt.next();
                                        if (entry.getValue() == tappedRoute) {
                                            f.sortMode = entry.getKey();
                                            break;
                                        }
                                    }
                                    f.cancelAll();
                                    // With a bound foreground service the switch is handed to the
                                    // service, and none of the local route state below is touched.
                                    if (f.serviceBound2 && f.foregroundService != null) {
                                        f.foregroundService.selectPath(tappedRoute, f.sortMode.name());
                                        return true;
                                    }
                                    // Without the service the fragment switches itself: current
                                    // route, a new tracker that keeps the navigating flag, arrival
                                    // flag, voice guidance and overlays.
                                    f.currentRoute = tappedRoute;
                                    f.navigator = new RouteTracker2(tappedRoute, f.isNavigating);
                                    f.arrivalNotified = false;
                                    VoiceGuidance guidanceController = f.guidanceController;
                                    if (guidanceController != null) {
                                        guidanceController.resetForNewRoute();
                                    }
                                    f.refreshMapOverlays2();
                                    f.updateRouteOptions();
                                    // Destination label, preview drawing and a fresh route-plan
                                    // request only happen outside navigation.
                                    if (!f.isNavigating) {
                                        f.updateDestinationLabel();
                                    }
                                    if (!f.isNavigating) {
                                        f.drawRoutePreview(tappedRoute);
                                    }
                                    if (!f.isNavigating) {
                                        f.requestRoutePlan(false);
                                    }
                                    ZallenoLatLng currentLocation = f.lastLocation;
                                    // While navigating, progress is recomputed at once from the
                                    // last fix, with NaN and zeros for the tracker's other inputs.
                                    if (currentLocation != null && f.isNavigating) {
                                        f.updateNavigationProgress(routeHub, f.navigator.update(currentLocation, Double.NaN, 0L, 0.0d));
                                    }
                                    ZallenoNavigationListener zallenoNavigationListener = f.navigationListener;
                                    if (zallenoNavigationListener != null) {
                                        zallenoNavigationListener.onRouteReady(tappedRoute);
                                    }
                                    // These values are read here on the main thread and passed to
                                    // the background task, which gets the application context
                                    // rather than the fragment's context.
                                    String sessionKey = f.mapController.publication;
                                    Context applicationContext = f.requireContext().getApplicationContext();
                                    String serverBaseUrl = f.mapConfig.getServerBaseUrl();
                                    String datasetId = f.getDatasetId();
                                    String roadName = f.currentRoadName;
                                    f.backgroundExecutor.execute(new RouteTaskRunnable(f, applicationContext, serverBaseUrl, datasetId, sessionKey, roadName, tappedRoute, 0));
                                    return true;
                                }
                                // No other route was picked, but the tap lies within 10 dp of the
                                // current route. That counts as re-selecting it: arrivalNotified3
                                // is cleared, the route is re-sent if a service is bound, and the
                                // tap is consumed either way.
                                if (currentRouteDistance <= f.dpToPx(10)) {
                                    cameraController.reset();
                                    dwellDetector.reset();
                                    f.pendingRequestCount++;
                                    f.cancelAll();
                                    f.arrivalNotified3 = false;
                                    if (f.serviceBound2 && f.foregroundService != null) {
                                        f.foregroundService.selectPath(f.currentRoute, f.sortMode.name());
                                    }
                                    return true;
                                }
                                // A route request through the tapped point needs a destination, a
                                // start point and a road-line feature inside a 24 dp square around
                                // the tap.
                                if (f.destinationPoint != null && (f.lastLocation != null || f.destination3 != null)) {
                                    if (!f.mapLibreMap.queryRenderedFeatures(new RectF(tapScreenPoint2.x - f.dpToPx(12), tapScreenPoint2.y - f.dpToPx(12), tapScreenPoint2.x + f.dpToPx(12), tapScreenPoint2.y + f.dpToPx(12)), "road-line").isEmpty()) {
                                        cameraController.reset();
                                        dwellDetector.reset();
                                        // The start is destination3 when a destination was
                                        // explicitly selected and destination3 is set. Otherwise
                                        // it is the last location, falling back to destination3.
                                        ZallenoLatLng routeStart = (!f.destinationSelected || f.destination3 == null) ? f.lastLocation != null ? f.lastLocation : f.destination3 : f.destination3;
                                        f.startRouteRequest(routeStart, f.destinationPoint, new ZallenoLatLng(latLng.getLatitude(), latLng.getLongitude()), routeHub);
                                        return true;
                                    }
                                }
                            }
                        }
                        // Collection modes only act when nothing above consumed the tap, and the
                        // feature and label stages already require mode NONE.
                        if (f.collectionMode == CollectionMode.POI) {
                            LinearLayout linearLayout = new LinearLayout(f.requireContext());
                            // Orientation 1 is vertical, and input type 1 is plain text for both
                            // fields.
                            linearLayout.setOrientation(1);
                            int padding = f.dpToPx(20);
                            linearLayout.setPadding(padding, 0, padding, 0);
                            EditText nameText = new EditText(f.requireContext());
                            nameText.setHint(f.localize("地点名称"));
                            nameText.setInputType(1);
                            EditText categoryText = new EditText(f.requireContext());
                            categoryText.setHint(f.localize("分类：小区、医院、学校、美发、美容等"));
                            categoryText.setText(f.localize("采集点"));
                            categoryText.setInputType(1);
                            linearLayout.addView(nameText);
                            linearLayout.addView(categoryText);
                            // Saving is left to PoiDialogListener, which gets both fields and the
                            // tapped coordinate. Cancel only closes the dialog.
                            new AlertDialog.Builder(f.requireContext())
                                    .setTitle(f.localize("采集地点"))
                                    .setView(linearLayout)
                                    .setNegativeButton(f.localize("取消"), null)
                                    .setPositiveButton(f.localize("保存"),
                                    new PoiDialogListener(f, nameText, categoryText, tapped, 1))
                                    .show();
                        } else if (f.collectionMode == CollectionMode.COORDINATE) {
                            // Coordinate capture is one-shot: the step listener, if any, gets the
                            // point and the mode returns to NONE. Locale.CHINA formats the
                            // six-decimal output with a dot as decimal separator.
                            NavigationHub stepHub = f.onStepListener;
                            if (stepHub != null) stepHub.onCoordinateCollected(tapped);
                            f.collectionMode = CollectionMode.NONE;
                            f.showStatusMessage(String.format(Locale.CHINA,
                                    f.localize("已采集坐标：%.6f, %.6f"), tapped.getLatitude(), tapped.getLongitude()), false);
                        } else if (f.collectionMode == CollectionMode.ROAD) {
                            // Road points build up in poiList across taps, and this mode is never
                            // left here.
                            ArrayList roadPoints = f.poiList;
                            roadPoints.add(tapped);
                            f.showStatusMessage(f.localize("道路采集中：已记录 ") + roadPoints.size() + f.localize(" 个点"), false);
                            ArrayList draftFeatures = new ArrayList();
                            // A line needs two points. With a single point an empty list is
                            // pushed, so the draft source shows nothing yet.
                            if (roadPoints.size() >= 2) {
                                ArrayList coords = new ArrayList();
                                Iterator pointIt = roadPoints.iterator();
                                while (pointIt.hasNext()) {
                                    coords.add(NavigationFragment.toMapLibrePoint((ZallenoLatLng) pointIt.next()));
                                }
                                draftFeatures.add(Feature.fromGeometry(LineString.fromLngLats((List<Point>) coords)));
                            }
                            f.updateSource("draft", draftFeatures);
                        } else if (f.collectionMode == CollectionMode.ROUTE_POINTS) {
                            // Two-tap planning: the first tap is stored in buildPoiSubtitle as the
                            // start. The second tap plans from it to the tapped point and then
                            // clears the stored start and the mode.
                            ZallenoLatLng routeStart = f.buildPoiSubtitle;
                            if (routeStart == null) {
                                f.buildPoiSubtitle = tapped;
                                f.showStatusMessage(f.localize("已选择起点，请点击终点"), false);
                            } else {
                                f.destinationSelected = true;
                                f.planRoute(routeStart, tapped, routeHub);
                                f.buildPoiSubtitle = null;
                                f.collectionMode = CollectionMode.NONE;
                            }
                        }
                        // True is returned even when no mode applies, so in this branch every tap
                        // that reaches here is consumed.
                        return true;
                    } else if (choiceActions.size() == 1) {
                        ((Runnable) choiceActions.get(0)).run();
                        return true;
                    } else {
                        // With several choices the dialog lists names in the same order as
                        // choiceActions, so DialogClickHandler can map the picked index to its
                        // action.
                        new AlertDialog.Builder(f.requireContext()).setTitle(f.localize("选择地点"))
                                .setItems((CharSequence[]) choiceNames.toArray(new String[0]), new DialogClickHandler(1, choiceActions)).setNegativeButton(f.localize("取消"), null).show();
                        return true;
                    }
                }
                return false;
            }

            default: {
                MapController mapController = (MapController) target;
                LatLng2 latLng2 = new LatLng2(latLng.getLatitude(), latLng.getLongitude());
                // The listener list is copied before iteration, so listeners can change the
                // original list inside the callback. The first listener that returns true consumes
                // the tap.
                Iterator it = new ArrayList(mapController.markerDragListeners).iterator();
                while (it.hasNext()) {
                    if (((AnnotationListener) it.next()).handleLongPress(latLng2)) {
                        return true;
                    }
                }
                // The return value reads the field again after the callback, so it reflects
                // whether a point-select listener is set at that moment.
                PointSelectListener onPointSelectListener = mapController.pointSelectListener;
                if (onPointSelectListener != null) {
                    onPointSelectListener.onPointSelected(latLng2);
                }
                return mapController.pointSelectListener != null;
            }
        }
    }
}
