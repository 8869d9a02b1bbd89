/*
 * Provides zoom-dependent styling for the recent-collection icon layer: an opacity curve over
 * zoom, and a filter that hides icons whose icon zoom is above the current zoom.
 */
package cn.zalleno.mapsdk.internal;

import static org.maplibre.android.style.expressions.Expression.all;
import static org.maplibre.android.style.expressions.Expression.coalesce;
import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.expressions.Expression.literal;
import static org.maplibre.android.style.expressions.Expression.lte;
import static org.maplibre.android.style.expressions.Expression.neq;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;

public abstract class RecentCollectionStyles {
    // Linearly interpolates the opacity between the zoom stops.
    public static float zoomOpacity(double zoom) {
        double[] zooms = {10.0, 14.0, 16.0, 18.0, 20.0};
        double[] opacities = {0.30, 0.42, 0.60, 0.72, 0.80};
        // Zoom at or below 10 gives 0.30, and zoom above 20 gives 0.80. For zoom 15, i is 2 and
        // the result is (15 - 14) * (0.60 - 0.42) / 2 + 0.42 = 0.51.
        if (zoom <= zooms[0]) {
            return (float) opacities[0];
        }
        for (int i = 1; i < zooms.length; ++i) {
            if (zoom <= zooms[i]) {
                int previous = i - 1;
                return (float) ((zoom - zooms[previous]) * (opacities[i] - opacities[previous])
                        / (zooms[i] - zooms[previous]) + opacities[previous]);
            }
        }
        return (float) opacities[opacities.length - 1];
    }

    public static void applyRecentFilter(Style style, double zoom) {
        if (style == null) return;
        Layer layer = style.getLayer("recent-collection-icon");
        // Does nothing without a style or without a symbol layer of that id. The zoom is baked
        // into the filter as a literal, so the filter must be reapplied when the zoom changes.
        // Features lacking captureIconZoom show from 15.25, and features lacking captureVisible
        // count as visible.
        if (!(layer instanceof SymbolLayer)) return;
        ((SymbolLayer) layer).setFilter(all(
                eq(get("captureKind"), literal("poi")),
                neq(get("captureVisible"), literal(false)),
                lte(coalesce(get("captureIconZoom"), literal(15.25d)), literal(zoom))));
    }
}
