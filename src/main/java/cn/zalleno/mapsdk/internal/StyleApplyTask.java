/*
 * Installs the prepared icon factory, key set, feature index and dark-mode flag on the host, and
 * only then updates style layers and flushes pending ones. Both the generation and the map's Style
 * object must still match the ones this task was created for.
 */
package cn.zalleno.mapsdk.internal;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

/** Applies prepared style state to the host if the request and the map's style are still current. */
public final class StyleApplyTask implements BooleanSupplier {
    public final CartographicLabelView mapHost;
    public final long requestId;
    public final Style style;
    public final MarkerArt routeState;
    public final Map keys;
    public final Map extras;
    public final boolean ready;

    public StyleApplyTask(
            CartographicLabelView host,
            long id,
            Style readyStyle,
            MarkerArt repository,
            LinkedHashMap names,
            LinkedHashMap featureIndex,
            boolean embedded) {
        mapHost = host;
        requestId = id;
        style = readyStyle;
        routeState = repository;
        keys = names;
        extras = featureIndex;
        ready = embedded;
    }

    @Override
    public final boolean getAsBoolean() {
        CartographicLabelView host = mapHost;
        // Once a newer request has changed the host's generation, this task is stale and does
        // nothing.
        if (requestId == host.generation) {
            MapLibreMap map = host.map;
            // Identity check: a style loaded after preparation is a different object, and the task
            // is skipped.
            if (map != null && map.getStyle() == style) {
                host.iconFactory = routeState;
                // keySet is a live view of the given map, not a copy.
                host.currentKeys = keys.keySet();
                host.featureIndex = extras;
                host.darkModeByStyle.put(style, ready);
                host.updateStyleLayers();
                SystemClock.uptimeMillis();
                host.flushPendingLayers();
            }
        }
        // Returns true on every path, whether the state was applied or skipped.
        return true;
    }
}
