/*
 * Builds map-style pieces for drawing area outlines: a dashed line layer, a converter that turns
 * polygon features into line features carrying the same properties, and an empty GeoJSON source to
 * fill later. A layer made by createLineLayer reads from the source whose id is passed as its
 * source argument.
 */
package cn.zalleno.mapsdk.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public abstract class BoundaryLayers {

    /**
     * Dash lengths are in multiples of the line width, so width 2 gives dashes of 8 and gaps of 6.
     */
    public static LineLayer createLineLayer(String id, String source, int color, float opacity, float width) {
        return new LineLayer(id, source)
                .withProperties(
                        PropertyFactory.lineColor(color),
                        PropertyFactory.lineOpacity(opacity),
                        PropertyFactory.lineWidth(width),
                        PropertyFactory.lineCap("butt"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineDasharray(new Float[]{4f, 3f})
                );
    }

    /**
     * Every ring, outer and holes alike, becomes one line of a MultiLineString, so a polygon with
     * one hole yields two lines; any other geometry type yields an empty MultiLineString.
     */
    public static Feature toBoundaryFeature(Feature src) {
        List<List<Point>> lineSegs = new ArrayList<>();
        if (src.geometry() instanceof Polygon) {
            for (List<Point> ring : ((Polygon) src.geometry()).coordinates()) {
                lineSegs.add(ring);
            }
        } else if (src.geometry() instanceof MultiPolygon) {
            for (List<List<Point>> poly : ((MultiPolygon) src.geometry()).coordinates()) {
                for (List<Point> ring : poly) {
                    lineSegs.add(ring);
                }
            }
        }
        // Properties are deep-copied, or started empty when absent, so the areaBoundary flag added
        // next does not appear on the source feature.
        Feature f = Feature.fromGeometry(
                MultiLineString.fromLngLats(lineSegs),
                src.properties() == null
                        ? new JsonObject()
                        : src.properties().deepCopy()
        );
        f.addBooleanProperty("areaBoundary", Boolean.TRUE);
        return f;
    }

    /**
     * Shared by every source made below; it holds no features.
     */
    public static final FeatureCollection emptyFeatures = FeatureCollection.fromFeatures(Collections.emptyList());

    /**
     * Zero tolerance keeps every vertex instead of simplifying outlines, and max zoom 22 is the
     * deepest zoom at which tiles are built.
     */
    public static GeoJsonSource createEmptySource(String id) {
        return new GeoJsonSource(
                id,
                emptyFeatures,
                new GeoJsonOptions().withMaxZoom(22).withTolerance(0f)
        );
    }
}
