/*
 * Resolves a building to its footprint, reusing the cached entry or building one through the
 * supplied builder, and records each returned footprint in the resolved map. When view bounds are
 * given, it also creates the feature of footprints that will be visible at the given zoom.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.maplibre.android.geometry.LatLngBounds;

public final class BuildingFootprintLoader implements Function<ZallenoBuilding, BuildingFootprint> {
    public final Map<ZallenoBuilding, BuildingFootprint> cached;
    public final Function buildingBuilder;
    public final LatLngBounds bounds;
    public final double zoom;
    public final Map<ZallenoBuilding, BuildingFootprint> resolved;

    public BuildingFootprintLoader(Map<ZallenoBuilding, BuildingFootprint> cached,
                            BuildingFunction buildingBuilder,
                            LatLngBounds bounds, double zoom,
                            IdentityHashMap<ZallenoBuilding, BuildingFootprint> resolved) {
        this.cached = cached;
        this.buildingBuilder = buildingBuilder;
        this.bounds = bounds;
        this.zoom = zoom;
        this.resolved = resolved;
    }

    @Override
    public final BuildingFootprint apply(ZallenoBuilding building) {
        // Fewer than three points yields null, so such buildings never reach resolved.
        if (building.getPoints().size() < 3) return null;
        BuildingFootprint footprint = cached.get(building);
        if (footprint == null) footprint = (BuildingFootprint) buildingBuilder.apply(building);
        if (footprint == null) return null;
        // Feature creation is skipped when bounds is null, the feature already exists, zoom is
        // below minZoom, or the footprint lies outside bounds.
        if (bounds != null && footprint.feature == null
                && footprint.minZoom <= zoom
                && BuildingOverlay.boundsIntersect(bounds, footprint.bounds)) {
            footprint.getFeature();
        }
        resolved.put(building, footprint);
        return footprint;
    }
}
