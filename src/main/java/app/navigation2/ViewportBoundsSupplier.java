/*
 * Builds the building FeatureIndex for the current viewport from the cached building list. The
 * index is limited to padded, tile-aligned bounds, and the loader is handed the geometry map kept
 * by the previous call. The map the loader fills is stored on the RouteLoader's headers object
 * once the build returns, so consecutive calls chain their geometry maps.
 */
package app.navigation2;

import androidx.activity.m_2;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.offline.OfflineMapCache;

import cn.zalleno.mapsdk.internal.BuildingFootprintLoader;
import cn.zalleno.mapsdk.internal.BuildingFunction;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.FeatureIndex;

import org.maplibre.android.geometry.LatLngBounds;

/** Builds the building feature index for the viewport, reusing the geometries kept from the previous build. */
public final class ViewportBoundsSupplier implements Supplier<FeatureIndex> {

    public final RouteLoader mapData;
    public final OfflineMapCache cache;
    public final LatLngBounds viewportBounds;
    public final double mapZoom;

    public ViewportBoundsSupplier(RouteLoader mapData, OfflineMapCache cache, LatLngBounds viewportBounds, double mapZoom) {
        this.mapData = mapData;
        this.cache = cache;
        this.viewportBounds = viewportBounds;
        this.mapZoom = mapZoom;
    }

    @Override
    public FeatureIndex get() {
        RouteLoader cd = mapData;
        List buildings = (List) cache.detail;
        m_2 h = cd.headers;
        FunctionMapper mapper = new FunctionMapper(14);
        BuildingFunction describer = new BuildingFunction(0, mapper);
        LatLngBounds viewport = viewportBounds;
        double mapZoom = this.mapZoom;
        LatLngBounds effectiveBounds;
        // A null viewport passes null bounds to the loader.
        if (viewport == null) {
            effectiveBounds = null;
        } else {
            // snap the viewport corners to tiles at a zoom clamped to 13..17, then pad the result slightly
            int tileZoom = Math.max(13, Math.min(17, (int) Math.floor(mapZoom)));
            // Zoom 15.7 gives tileZoom 15 and shift 2; zoom 19 gives 17 and shift 0; zoom 11 gives
            // 13 and shift 4.
            int shift = 17 - tileZoom;
            LatLngBounds northWest = LatLngBounds.from(tileZoom, BuildingOverlay.lngToTileX(viewport.getLonWest()) >> shift,
                    BuildingOverlay.latToTileY(viewport.getLatNorth()) >> shift);
            LatLngBounds southEast = LatLngBounds.from(tileZoom, BuildingOverlay.lngToTileX(viewport.getLonEast()) >> shift,
                    BuildingOverlay.latToTileY(viewport.getLatSouth()) >> shift);
            // Padding is 3.625% of a tile's span, and the result is clamped to the Web Mercator
            // latitude limit and to 180 degrees of longitude.
            double lngPadding = northWest.getLongitudeSpan() * 0.03625;
            double latPadding = Math.max(northWest.getLatitudeSpan(), southEast.getLatitudeSpan()) * 0.03625;
            effectiveBounds = new LatLngBounds(Math.min(85.05112878, northWest.getLatNorth() + latPadding),
                    Math.min(180.0, southEast.getLonEast() + lngPadding), Math.max(-85.05112878, southEast.getLatSouth() - latPadding),
                    Math.max(-180.0, northWest.getLonWest() - lngPadding));
        }
        double tolerance = BuildingOverlay.zoomTarget(Double.POSITIVE_INFINITY, mapZoom + 2.0);
        // The previous map in h.d is passed only when h.c is null and h.b is true; otherwise the
        // loader starts from an empty map.
        Map geoms = h.c == null && h.b ? (Map) h.d : Collections.emptyMap();
        // An IdentityHashMap matches keys by object identity; it is presized to the building
        // count.
        IdentityHashMap newFeatureToGeom = new IdentityHashMap<>(buildings.size());
        FeatureIndex idx = BuildingOverlay.buildIndex(buildings,
                new BuildingFootprintLoader(geoms, describer, effectiveBounds, tolerance, newFeatureToGeom));
        // These fields are set only after buildIndex returns, so a throwing build leaves the
        // previous map in place for the next call.
        h.c = null;
        h.b = true;
        h.d = newFeatureToGeom;
        return idx;
    }
}
