/*
 * Converts a map data JSON object into a GeoJSON FeatureCollection when call() runs. It walks the
 * road, building, poi and water arrays and skips confidential items. It builds one feature per
 * road or building part and one per poi or water item, each with style and zoom properties. The
 * collection is parsed through MapController and logged as JSON when debug is set. It is then
 * passed to PlaceLabelManager.buildSnapshot with the property map, the simplify and clip flags,
 * the executor and the embedded marker art, and call() returns that result.
 */
package app.map;

import app.compat2.CompatUtil;
import app.compat2.MapUtils;
import app.labels.LabelStyles;

import cn.zalleno.mapsdk.internal.MarkerArt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.FeatureCollection;

public final class GeoJsonBuilder implements Callable {
    public final MapController map;
    public final JSONObject json;
    public final boolean debug;
    public final Consumer logger;
    public final Map properties;
    public final boolean simplify;
    public final boolean clip;
    public final Executor executor;

    public GeoJsonBuilder(MapController map, JSONObject json, boolean debug, PostResultConsumer logger, LinkedHashMap properties, boolean simplify, boolean clip, Executor executor) {
        this.map = map;
        this.json = json;
        this.debug = debug;
        this.logger = logger;
        this.properties = properties;
        this.simplify = simplify;
        this.clip = clip;
        this.executor = executor;
    }

    @Override 
    public final Object call() throws JSONException {
        MapController mapController = this.map;
        JSONArray features = new JSONArray();
        JSONObject json = this.json;
        JSONObject categoryCatalog = json.optJSONObject("categoryCatalog");
        for (String kind : new String[]{"road", "building", "poi", "water"}) {
            // Array keys are plural: poi reads "pois" and the others append s, giving roads,
            // buildings and waters. A missing array skips that kind.
            JSONArray items = json.optJSONArray(kind.equals("poi") ? "pois" : kind.concat("s"));
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject featureProperties = new JSONObject();
                    // Confidential items produce no feature at all.
                    if (!item.optBoolean("confidential")) {
                        featureProperties.put("kind", kind).put("id", item.optLong("id")).put("name", item.optString("name"));
                        if (kind.equals("road") || kind.equals("building")) {
                            JSONArray parts = item.optJSONArray("displayParts");
                            // Without displayParts, the single points array is treated as one
                            // part, so each road or building has at least one part.
                            if (parts == null) {
                                parts = new JSONArray().put(item.getJSONArray("points"));
                            }
                            // featureProperties is shared by all parts of an item and keeps
                            // gaining keys, so each part's feature gets a copy made by reparsing
                            // its text, and later parts don't alter earlier features.
                            for (int i2 = 0; i2 < parts.length(); i2++) {
                                JSONArray part = parts.getJSONArray(i2);
                                JSONArray coordinates = new JSONArray();
                                for (int i3 = 0; i3 < part.length(); i3++) {
                                    JSONObject point = part.getJSONObject(i3);
                                    // GeoJSON puts longitude before latitude in each position.
                                    coordinates.put(new JSONArray().put(point.getDouble("longitude")).put(point.getDouble("latitude")));
                                }
                                if (coordinates.length() != 0) {
                                    // When the item has no class, it defaults to residential for
                                    // roads and to yes for buildings.
                                    String featureClass = item.optString(kind.equals("road") ? "roadClass" : "buildingClass", kind.equals("road") ? "residential" : "yes");
                                    featureProperties.put("class", featureClass);
                                    JSONObject geoJson;
                                    if (kind.equals("road")) {
                                        // A one-point road part can't form a LineString and is
                                        // dropped.
                                        if (coordinates.length() < 2) {
                                            continue;
                                        }
                                        featureProperties.put("oneWay", item.optBoolean("oneWay")).put("minZoom", CompatUtil.getRoadWeight(featureClass, part.getJSONObject(0).getDouble("latitude")));
                                        if (item.optBoolean("nameHidden")) {
                                            featureProperties.put("nameHidden", true);
                                        }
                                        geoJson = MapUtils.toGeoJson(coordinates, "LineString");
                                    } else {
                                        // A building part needs either exactly one point, which
                                        // becomes a Point, or at least three, which become a
                                        // Polygon. Two-point parts are skipped.
                                        if (coordinates.length() != 1 && coordinates.length() < 3) {
                                            continue;
                                        }
                                        double originLatitude = part.getJSONObject(0).getDouble("latitude");
                                        double originLongitude = part.getJSONObject(0).getDouble("longitude");
                                        // Shoelace formula over the outline, scaled to square metres
                                        double area = 0.0d;
                                        int i3 = 0;
                                        // Offsets are taken from the first point so the products
                                        // stay small. Because i3 is incremented before the modulo,
                                        // the last vertex pairs with the first and the ring is
                                        // closed.
                                        while (i3 < part.length()) {
                                            JSONObject current = part.getJSONObject(i3);
                                            i3++;
                                            JSONObject next = part.getJSONObject(i3 % part.length());
                                            double currentDx = current.getDouble("longitude") - originLongitude;
                                            double cross = (next.getDouble("latitude") - originLatitude) * currentDx;
                                            double nextDx = next.getDouble("longitude") - originLongitude;
                                            double scaled = (cross - (current.getDouble("latitude") - originLatitude) * nextDx) * 111320.0d;
                                            // The degree cross product is scaled by 111320 and
                                            // 110540 metres per degree, with the cosine of the
                                            // origin latitude shrinking the longitude span. For a
                                            // one-point part every term is zero, so the area is 0.
                                            area = Math.cos(Math.toRadians(originLatitude)) * scaled * 110540.0d + area;
                                        }
                                        // Half the absolute signed sum is the footprint area,
                                        // which zoomForDistance turns into footprintMinZoom
                                        // together with the origin latitude.
                                        featureProperties.put("footprintMinZoom", CompatUtil.zoomForDistance(originLatitude, Math.abs(area) / 2.0d));
                                        LabelStyles.putPoiStyle(featureProperties, item, categoryCatalog, kind, featureClass, originLatitude);
                                        if (coordinates.length() == 1) {
                                            geoJson = MapUtils.toGeoJson(coordinates.get(0), "Point");
                                        } else {
                                            // Repeats the first coordinate when the last one
                                            // differs, because a GeoJSON polygon ring must end
                                            // where it starts. The comparison uses the JSON text
                                            // of the positions.
                                            if (!coordinates.get(0).toString().equals(coordinates.get(coordinates.length() - 1).toString())) {
                                                coordinates.put(coordinates.get(0));
                                            }
                                            // The ring is wrapped in an outer array because a
                                            // Polygon holds a list of rings.
                                            geoJson = MapUtils.toGeoJson(new JSONArray().put(coordinates), "Polygon");
                                        }
                                    }
                                    // Ids carry the part index, so the second part of road 42
                                    // becomes road-42-1 and the parts of one item stay distinct.
                                    features.put(new JSONObject().put("type", "Feature").put("id", kind + "-" + item.optLong("id") + "-" + i2).put("geometry", geoJson).put("properties", new JSONObject(featureProperties.toString())));
                                }
                            }
                        } else {
                            JSONObject geometry;
                            // A poi's style class is its category, which defaults to place, and
                            // its point comes from its own latitude and longitude.
                            if (kind.equals("poi")) {
                                LabelStyles.putPoiStyle(featureProperties, item, categoryCatalog, kind, item.optString("category", "place"), item.getDouble("latitude"));
                                geometry = MapUtils.toGeoJson(new JSONArray().put(item.getDouble("longitude")).put(item.getDouble("latitude")), "Point");
                            } else {
                                // Water items carry ready-made GeoJSON geometry. Their minZoom
                                // depends on the water type, which defaults to water.
                                geometry = item.getJSONObject("geometry");
                                String waterType = item.optString("type", "water");
                                featureProperties.put("waterType", waterType).put("minZoom", LabelStyles.waterwayZoom(waterType));
                            }
                            // Single-geometry items can use featureProperties directly because it
                            // isn't reused for another feature.
                            features.put(new JSONObject().put("type", "Feature").put("id", kind + "-" + item.optLong("id")).put("geometry", geometry).put("properties", featureProperties));
                        }
                    }
                }
            }
        }
        // The features are serialised into one FeatureCollection string for
        // MapController.parseFeatures.
        FeatureCollection featureCollection = MapController.parseFeatures(new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
        if (this.debug) {
            this.logger.accept(featureCollection.toJson());
        }
        return PlaceLabelManager.buildSnapshot(featureCollection, (LinkedHashMap) this.properties, this.simplify, this.clip, this.executor, MarkerArt.loadEmbeddedArt(mapController.themeIcons.context));
    }
}
