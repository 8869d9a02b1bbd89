/*
 * Answers viewport queries over building footprints with a GeoJSON FeatureCollection. Footprints
 * are grouped into TileBatch objects keyed by tile cell on a 131072-wide grid, and a separate list
 * is checked on every query. toFeatureCollection pads the requested bounds and works out the
 * covering tile range. It then either looks up each tile in that range or walks all batches,
 * whichever set is smaller. collectFeatures filters by zoom, removes duplicates by identity and
 * tests intersection with the bounds.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public final class FeatureIndex {
    public final Map<Long, TileBatch> index;
    public final List<BuildingFootprint> spanning;
    public final LatLngBounds bounds, fullBounds;

    public FeatureIndex(Map<Long, TileBatch> index, List<BuildingFootprint> spanning,
            LatLngBounds bounds, LatLngBounds fullBounds) {
        this.index = index;
        this.spanning = spanning;
        this.bounds = bounds;
        this.fullBounds = fullBounds;
        // refCount is overwritten with each batch's position in index.values(). Sorting the
        // looked-up tiles by it then gives the same visiting order as walking all batches, so the
        // output order does not depend on which path is taken.
        int i = 0;
        for (TileBatch batch : index.values()) {
            batch.refCount = i++;
        }
    }

    public static void collectFeatures(LatLngBounds bounds, List<BuildingFootprint> candidates,
            Set<BuildingFootprint> seen, ArrayList<Feature> features, double zoom) {
        for (BuildingFootprint footprint : candidates) {
            // The negated form also skips a footprint whose minZoom is NaN, and skips all
            // footprints when zoom is NaN.
            if (!(footprint.minZoom <= zoom)) {
                continue;
            }
            // A footprint is marked seen before its bounds are tested, so one that appears in
            // several tiles is tested and added at most once.
            if (seen.add(footprint) && BuildingOverlay.boundsIntersect(bounds, footprint.bounds)) {
                features.add(footprint.getFeature());
            }
        }
    }

    public final FeatureCollection toFeatureCollection(LatLngBounds requested, double zoom) {
        // The bounds are padded by 0.03625 before the tile lookup, so footprints just outside the
        // view are included.
        LatLngBounds bounds = BuildingOverlay.expandBounds(requested, 0.03625);
        ArrayList<Feature> features = new ArrayList<>();
        Set<BuildingFootprint> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        // One extra tile is added on each side, and the range is clamped to 0..131071. Keys are x
        // * 131072 + y, so tile (5, 7) is key 655367.
        int minX = Math.max(0, BuildingOverlay.lngToTileX(bounds.getLonWest()) - 1);
        int maxX = Math.min(131071, BuildingOverlay.lngToTileX(bounds.getLonEast()) + 1);
        int minY = Math.max(0, BuildingOverlay.latToTileY(bounds.getLatNorth()) - 1);
        int maxY = Math.min(131071, BuildingOverlay.latToTileY(bounds.getLatSouth()) + 1);

        Collection<TileBatch> visibleTiles;
        // Long arithmetic keeps a large range from overflowing. For example, a 3×3 range of 9
        // cells against 500 batches uses direct lookups, while a range larger than the batch count
        // walks every batch.
        long tileSpan = (long) (maxX - minX + 1) * (maxY - minY + 1);
        if (tileSpan < index.size()) {
            List<TileBatch> tiles = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    TileBatch batch = index.get(x * 131072L + y);
                    if (batch != null)
                        tiles.add(batch);
                }
            }
            tiles.sort(Comparator.comparingInt(tile -> tile.refCount));
            visibleTiles = tiles;
        } else {
            visibleTiles = index.values();
        }
        for (TileBatch batch : visibleTiles) {
            // Whole batches outside the bounds are skipped before any of their items are checked.
            if (BuildingOverlay.boundsIntersect(bounds, batch.bounds)) {
                collectFeatures(bounds, batch.items, seen, features, zoom);
            }
        }
        // The separate list is checked on every query, after the tiles, whatever tiles were
        // visited.
        collectFeatures(bounds, spanning, seen, features, zoom);
        return FeatureCollection.fromFeatures(features);
    }
}
