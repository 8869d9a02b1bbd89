/*
 * Returns a value chosen by type each time get is called. Case 0 gives the main activity's initial
 * center. Case 1 gives a feature collection serialized to JSON. Case 2 builds a FeatureCollection
 * of area features from a JSON array. Any other type gives a collection page's requestId. Case 2
 * computes its result again on every call from the array stored at construction.
 */
package app.examples.menu;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.mapsdk.internal.BoundaryLayers;
import cn.zalleno.mapsdk.internal.CollectionPageView;

import java.util.ArrayList;
import java.util.function.Supplier;

import app.navigation.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class ValueSupplier implements Supplier {
    public final int type;
    public final Object source;

    public ValueSupplier(int i, Object obj) {
        this.type = i;
        this.source = obj;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.type) {
            case 0:
                return ((MainActivity) this.source).initialCenter;
            case 1:
                return ((FeatureCollection) this.source).toJson();
            case 2:
                // A null array yields an empty collection.
                ArrayList arrayList = new ArrayList();
                JSONArray jSONArray = (JSONArray) this.source;
                if (jSONArray != null) {
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject optJSONObject = jSONArray.optJSONObject(i);
                        if (optJSONObject != null) {
                            JSONObject optJSONObject2 = optJSONObject.optJSONObject("geometry");
                            JSONObject optJSONObject3 = optJSONObject.optJSONObject("style");
                            JSONArray optJSONArray = optJSONObject.optJSONArray("location");
                            String optString = optJSONObject.optString("id");
                            String optString2 = optJSONObject.optString("name");
                            // An entry is used only if it is an object with a style, a two-element
                            // location, an id starting with "area-", and three zoom values that
                            // all pass isValidZoom; any other entry is skipped.
                            if (optJSONObject3 != null && optJSONArray != null && optJSONArray.length() == 2 && optString.startsWith("area-")) {
                                double optDouble = optJSONObject3.optDouble("nameMinZoom");
                                double optDouble2 = optJSONObject3.optDouble("lineMinZoom");
                                double optDouble3 = optJSONObject3.optDouble("fillMinZoom");
                                if (NavigationHelper.isValidZoom(optDouble) && NavigationHelper.isValidZoom(optDouble2) && NavigationHelper.isValidZoom(optDouble3)) {
                                    String optString3 = optJSONObject.optString("type");
                                    // Commercial district types hide the boundary line by default.
                                    // Province and locality hide the fill by default. Sublocality
                                    // hides both.
                                    boolean equals = optString3.equals("commercial_district") || optString3.equals("major_commercial_district");
                                    boolean equals2 = optString3.equals("province") || optString3.equals("locality");
                                    if (optJSONObject2 != null) {
                                        // The raw geometry is wrapped in a Feature JSON string.
                                        // Only Polygon and MultiPolygon results are kept, and any
                                        // other geometry adds no shape features.
                                        Feature fromJson = Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + optJSONObject2 + "}");
                                        if ((fromJson.geometry() instanceof Polygon) || (fromJson.geometry() instanceof MultiPolygon)) {
                                            fromJson.addStringProperty("areaId", optString);
                                            fromJson.addStringProperty("name", optString2);
                                            fromJson.addNumberProperty("lineZoom", Double.valueOf(optDouble2));
                                            fromJson.addNumberProperty("fillZoom", Double.valueOf(optDouble3));
                                            NavigationHelper.applyCategoryProperties(fromJson, optJSONObject);
                                            // An explicit showFill or showLine in the entry
                                            // overrides the default for its type. One area can add
                                            // a fill feature, a boundary feature, both or neither.
                                            if (optJSONObject.optBoolean("showFill", !equals2 && !optString3.equals("sublocality"))) {
                                                arrayList.add(fromJson);
                                            }
                                            if (optJSONObject.optBoolean("showLine", !equals && !optString3.equals("sublocality"))) {
                                                arrayList.add(BoundaryLayers.toBoundaryFeature(fromJson));
                                            }
                                        }
                                    }
                                    // A label point is added only for names that are not blank.
                                    int i2 = 0;
                                    while (i2 < optString2.length()) {
                                        int codePointAt = optString2.codePointAt(i2);
                                        if (!Character.isWhitespace(codePointAt)) {
                                            // Location element 0 is the longitude and element 1
                                            // the latitude. The label is added even when the
                                            // geometry is missing or not a polygon.
                                            Feature fromGeometry = Feature.fromGeometry(Point.fromLngLat(optJSONArray.optDouble(0), optJSONArray.optDouble(1)));
                                            fromGeometry.addStringProperty("name", optString2);
                                            fromGeometry.addStringProperty("areaId", optString);
                                            NavigationHelper.applyCategoryProperties(fromGeometry, optJSONObject);
                                            fromGeometry.addNumberProperty("nameZoom", Double.valueOf(optDouble));
                                            // sortKey is 100 minus priority: the default priority
                                            // 78 gives 22, and priority 90 gives 10.
                                            fromGeometry.addNumberProperty("sortKey", Integer.valueOf(100 - optJSONObject.optInt("priority", 78)));
                                            arrayList.add(fromGeometry);
                                            // The loop stops at the first non-whitespace code
                                            // point, so each area adds at most one label.
                                            break;
                                        }
                                        i2 += Character.charCount(codePointAt);
                                    }
                                }
                            }
                        }
                    }
                }
                return FeatureCollection.fromFeatures(arrayList);
            default:
                return ((CollectionPageView) this.source).requestId;
        }
    }
}
