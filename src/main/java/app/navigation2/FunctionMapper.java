/*
 * Gathers many small mappings into one Function, picked by the kind given at construction. Most
 * kinds ignore the input and return a new empty HashMap, ArrayList, HashSet or LinkedHashSet. A
 * few read a value from a LabelCandidate, File or Feature. Kind 11 turns a polygon Feature into a
 * BuildingFootprint holding its bounding box and minimum zoom. The collection kinds build a new
 * instance on every call.
 */
package app.navigation2;

import app.navigation.NavigationHelper;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.internal.BuildingFootprint;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.CacheSizeAdjuster;
import cn.zalleno.mapsdk.internal.LabelCandidate;
import cn.zalleno.mapsdk.internal.TileBatch;
import cn.zalleno.mapsdk.internal.TileWindow;

import com.google.gson.JsonElement;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Kinds 0 through 28 each have their own branch. Any other kind, including a negative one, falls
 * to the default branch and gets a new HashSet.
 */
public final class FunctionMapper implements Function {
    public final int kind;

    public FunctionMapper(int i) {
        this.kind = i;
    }

    /**
     * The switch has only a default branch, so every kind gets the standard Function.andThen
     * composition.
     */
    public final Function andThen(Function function) {
        switch (kind) {
            default:
                return Function.super.andThen(function);
        }
    }

    @Override
    public final Object apply(Object obj) {
        // This stays null unless kind 11 succeeds. Only kind 11 breaks out of the switch to the
        // final return; every other branch returns directly.
        BuildingFootprint buildingFootprint = null;
        switch (this.kind) {
            case 0: {
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                return new HashMap();
            }
            case 1: {
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                return new HashMap();
            }
            case 2: {
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                return new HashMap();
            }
            case 3: {
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                return new HashMap();
            }
            case 4: {
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                return new HashMap();
            }
            case 5:
                return new HashMap();
            case 6:
                return new ArrayList();
            case 7:
                return new ArrayList();
            case 8:
                return new ArrayList();
            case 9:
                return new ArrayList();
            case 10:
                return new ArrayList();
            case 11:
                // Returns null for a null feature, a non-polygon geometry, a polygon with no rings
                // or an empty outer ring, because each of these paths reaches the break with the
                // footprint still null.
                Feature feature = (Feature) obj;
                if (feature != null) {
                    if (feature.geometry() instanceof Polygon) {
                        Polygon polygon = (Polygon) feature.geometry();
                        if (!polygon.coordinates().isEmpty() && !((List) polygon.coordinates().get(0)).isEmpty()) {
                            // bounding box of the outer ring
                            Iterator it = ((List) polygon.coordinates().get(0)).iterator();
                            // Each bound starts at the opposite end of the coordinate range, so
                            // the first point replaces all four. For ring points at (lon 10, lat
                            // 20) and (lon 12, lat 25), the result is west 10, east 12, south 20
                            // and north 25.
                            double d = 180.0d;
                            double d2 = 90.0d;
                            double d3 = -180.0d;
                            double d4 = -90.0d;
                            while (it.hasNext()) {
                                Point point = (Point) it.next();
                                d = Math.min(d, point.longitude());
                                d3 = Math.max(d3, point.longitude());
                                d2 = Math.min(d2, point.latitude());
                                d4 = Math.max(d4, point.latitude());
                            }
                            // LatLngBounds.from takes north, east, south and west in that order,
                            // which is why the arguments are max latitude, max longitude, min
                            // latitude and min longitude.
                            LatLngBounds fromLatLngs = LatLngBounds.from(d4, d3, d2, d);
                            JsonElement property = feature.getProperty("footprintMinZoom");
                            // A missing, non-primitive or non-numeric footprintMinZoom property
                            // leaves negative infinity, which is below every finite zoom.
                            double d5 = Double.NEGATIVE_INFINITY;
                            if (property != null && property.isJsonPrimitive() && property.getAsJsonPrimitive().isNumber()) {
                                d5 = property.getAsDouble();
                            }
                            buildingFootprint = new BuildingFootprint(feature, null, null, fromLatLngs, d5);
                            break;
                        }
                    }
                }
                break;
            case 12:
                // Throws ClassCastException unless the input is a Long, and NullPointerException
                // when unboxing a null.
                return new TileBatch(((Long) obj).longValue());
            case 13:
                return new TileWindow();
            case 14:
                return BuildingOverlay.toFeature((ZallenoBuilding) obj);
            case 15:
                return new ArrayList();
            case 16:
                return new ArrayList();
            case 17:
                return new ArrayList();
            case 18:
                // Identity mapping for LabelCandidate. The cast rejects any other type.
                return (LabelCandidate) obj;
            case 19:
                // Buildings sort before POIs (false before true).
                return ((LabelCandidate) obj).isPoi();
            case 20:
                return ((LabelCandidate) obj).id;
            case 21:
                return new HashSet();
            case 22:
                return new ArrayList();
            case 23:
                return new ArrayList();
            case 24:
                return ((File) obj).getName();
            case 25:
                return ((Feature) obj).getStringProperty("captureLabel");
            case 26:
                return new LinkedHashSet();
            case 27:
                return new LinkedHashSet();
            case 28:
                return new CacheSizeAdjuster();
            default:
                return new HashSet();
        }
        return buildingFootprint;
    }

    /**
     * This is also delegation only: every kind gets the standard Function.compose.
     */
    public final Function compose(Function function) {
        switch (kind) {
            default:
                return Function.super.compose(function);
        }
    }
}
