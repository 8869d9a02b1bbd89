/*
 * Turns cached map data into GeoJSON feature collections on demand, picking one of three builds by
 * mode. Modes 0 and 1 forward to a road builder or to a label view's area builder. Otherwise it
 * collects tinted area polygons that carry a fillZoom. For each building it then finds the lowest
 * fillZoom among the areas that fully contain its outline, and emits that outline as a line
 * feature carrying the chosen zoom. Buildings that fit inside no area are dropped.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.BoundaryLayers;
import cn.zalleno.mapsdk.internal.BoundingBox;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.RouteBounds;

import app.compat2.CompatUtil;
import app.offline.OfflineMapCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Multipurpose Supplier:
 * - mode 0: builds road features from the cache's primary list.
 * - mode 1: builds the area feature set for the given feature collection.
 * - other modes: builds building outline features carrying the fill zoom of the tinted area that contains them.
 */
public final class BuildingFootprintSupplier implements Supplier {
    /**
     * Chooses the branch of get(); source and argument are cast to different types in each branch,
     * so the caller must pair them with the mode.
     */
    public final int mode;
    public final Object source;
    public final Object argument;

    public BuildingFootprintSupplier(Object source, int mode, Object argument) {
        this.mode = mode;
        this.source = source;
        this.argument = argument;
    }

    @Override
    public Object get() {
        switch (this.mode) {
            case 0:
                // Mode 0 expects a RouteLoader as source and an OfflineMapCache whose source field
                // holds the road list.
                RouteLoader renderer = (RouteLoader) this.source;
                List roads = (List) ((OfflineMapCache) this.argument).source;
                return renderer.mapController.buildRoadFeatures(roads);
            case 1:
                return ((CartographicLabelView) this.source).buildAreaFeatureSet(
                        (FeatureCollection) this.argument);
            default:
                List<ZallenoBuilding> buildings = (List<ZallenoBuilding>) ((OfflineMapCache) this.argument).detail;
                FeatureCollection fc = (FeatureCollection) this.source;
                // A missing or empty feature list, or an empty building list, returns the shared
                // empty collection before any geometry work.
                if (fc.features() == null || fc.features().isEmpty() || buildings.isEmpty()) {
                    return BoundaryLayers.emptyFeatures;
                }

                ArrayList<RouteBounds> entries = new ArrayList<RouteBounds>();
                Iterator iterator = fc.features().iterator();
                while (iterator.hasNext()) {
                    Feature feature = (Feature)iterator.next();
                    // Only features carrying both areaDayTint and fillZoom count as areas; the
                    // tint value itself is never read here.
                    if (!feature.hasProperty("areaDayTint") || !feature.hasProperty("fillZoom")) continue;
                    double threshold = feature.getNumberProperty("fillZoom").doubleValue();
                    if (feature.geometry() instanceof Polygon) {
                        entries.add(new RouteBounds(((Polygon)feature.geometry()).coordinates(), threshold));
                        continue;
                    }
                    if (!(feature.geometry() instanceof MultiPolygon)) continue;
                    // Each polygon of a MultiPolygon becomes its own entry with the same
                    // threshold, so a building only has to fit inside one of them.
                    for (List ring : ((MultiPolygon)feature.geometry()).coordinates()) {
                        entries.add(new RouteBounds((List<List<Point>>)ring, threshold));
                    }
                }

                // With no usable areas no building could be matched, so the whole building scan is
                // skipped.
                if (entries.isEmpty()) {
                    return BoundaryLayers.emptyFeatures;
                }
                ArrayList<Feature> outlineFeatures = new ArrayList<Feature>();
                Iterator buildingIterator = buildings.iterator();
                while (buildingIterator.hasNext()) {
                    ZallenoBuilding zallenoBuilding = (ZallenoBuilding)buildingIterator.next();
                    List<ZallenoLatLng> points = zallenoBuilding.getPoints();
                    // Skips point lists with fewer than three points, and three-point lists whose
                    // first and third points match.
                    if (points.size() < 3 || points.size() == 3 && points.get(0).equals(points.get(2))) continue;
                    Feature feature = BuildingOverlay.toFeature(zallenoBuilding);
                    if (!(feature.geometry() instanceof Polygon)) continue;
                    // Only the outer ring of the building polygon is tested and emitted; any
                    // further rings are ignored.
                    List<Point> ring = ((Polygon)feature.geometry()).coordinates().get(0);
                    // Starting from the opposite extremes lets the first point set all four
                    // bounds.
                    double minLng = 180.0;
                    double minLat = 90.0;
                    double maxLng = -180.0;
                    double maxLat = -90.0;
                    for (Point point : ring) {
                        minLng = Math.min(minLng, point.longitude());
                        maxLng = Math.max(maxLng, point.longitude());
                        minLat = Math.min(minLat, point.latitude());
                        maxLat = Math.max(maxLat, point.latitude());
                    }
                    // Holds the smallest threshold of any containing area found so far; it stays
                    // infinite when no area contains the building.
                    double bestThreshold = Double.POSITIVE_INFINITY;
                    for (RouteBounds entry : entries) {
                        // Areas whose threshold is not below the current best cannot improve the
                        // result, so they skip the costly tests. For example, with areas at 15, 12
                        // and 14 that all contain the building, 15 is accepted, then 12, and 14 is
                        // skipped, giving 12. A NaN threshold also fails this comparison.
                        if (!(entry.threshold < bestThreshold)) continue;
                        BoundingBox bounds = entry.bounds;
                        // A cheap box test comes first. The building's box must lie within the
                        // area's bounds, widened by 1e-10 degrees so that shared edges still pass,
                        // and the area must have rings.
                        if (!(minLng >= bounds.minLongitude - 1.0E-10) || !(minLat >= bounds.minLatitude - 1.0E-10) || !(maxLng <= bounds.maxLongitude + 1.0E-10) || !(maxLat <= bounds.maxLatitude + 1.0E-10) || entry.points.isEmpty()) continue;
                        List<List<Point>> rings = entry.points;
                        boolean outside = false;
                        int i2 = 1;
                        edges:
                        while (i2 < ring.size()) {
                            Point startPoint = ring.get(i2 - 1);
                            Point endPoint = ring.get(i2);
                            // Both ends and the midpoint of every building edge must pass
                            // isPointInPolygonRings; the midpoint test catches an edge whose ends
                            // pass but whose middle does not.
                            if (!MapUtils.isPointInPolygonRings(entry.points, startPoint) || !MapUtils.isPointInPolygonRings(entry.points, endPoint) || !MapUtils.isPointInPolygonRings(entry.points, Point.fromLngLat((startPoint.longitude() + endPoint.longitude()) / 2.0, (startPoint.latitude() + endPoint.latitude()) / 2.0))) {
                                outside = true;
                                break;
                            }
                            // the edge must not properly cross any edge of the area's rings
                            for (List<Point> areaRing : rings) {
                                for (int j = 1; j < areaRing.size(); j++) {
                                    Point edgeStart = areaRing.get(j - 1);
                                    Point edgeEnd = areaRing.get(j);
                                    int startSide = MapUtils.orientationOf(startPoint, endPoint, edgeStart);
                                    // A negative product means the area edge's ends lie on
                                    // opposite sides of the building edge. The inner test checks
                                    // the reverse, and only both together count as a crossing, so
                                    // touching or collinear points (orientation zero) do not
                                    // reject the area.
                                    if (MapUtils.orientationOf(startPoint, endPoint, edgeEnd) * startSide < 0) {
                                        int edgeSide = MapUtils.orientationOf(edgeStart, edgeEnd, startPoint);
                                        if (MapUtils.orientationOf(edgeStart, edgeEnd, endPoint) * edgeSide < 0) {
                                            outside = true;
                                            break edges;
                                        }
                                    }
                                }
                            }
                            ++i2;
                        }
                        if (outside) continue;
                        // Rings after the first are treated as holes. A positive result from
                        // locatePointInRing, for any hole point tested against the building ring,
                        // rejects the area.
                        i2 = 1;
                        while (i2 < rings.size()) {
                            List<Point> hole = rings.get(i2);
                            for (Point pt : hole) {
                                int locationPt = MapUtils.locatePointInRing(ring, pt);
                                if (locationPt <= 0) continue;
                                outside = true;
                                break;
                            }
                            if (outside) break;
                            ++i2;
                        }
                        if (outside) continue;
                        bestThreshold = entry.threshold;
                    }
                    if (Double.isInfinite(bestThreshold) || Double.isNaN(bestThreshold)) continue;
                    // The outline is emitted as a LineString over the ring, not as a filled
                    // polygon.
                    Feature footprint = Feature.fromGeometry(LineString.fromLngLats(ring));
                    footprint.addNumberProperty("id", zallenoBuilding.getId());
                    footprint.addNumberProperty("fillZoom", bestThreshold);
                    // The minimum zoom comes from the first point's latitude and the polygon area
                    // of the original point list.
                    footprint.addNumberProperty("footprintMinZoom", CompatUtil.zoomForDistance(points.get(0).getLatitude(), MapUtils.polygonArea(points)));
                    outlineFeatures.add(footprint);
                }
                return FeatureCollection.fromFeatures(outlineFeatures);
        }
    }
}
