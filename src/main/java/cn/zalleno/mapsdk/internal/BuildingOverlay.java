/*
 * Serves building footprints to a MapLibre custom geometry source and works out which map regions
 * must be redrawn. buildIndex buckets footprints by zoom-17 tile into a FeatureIndex; planUpdate
 * diffs the live index against a new one into regions to invalidate; applyUpdate commits the new
 * index, replanning first if the live index changed after planning. onZoomChanged turns the camera
 * zoom into a detail level with hysteresis and invalidates regions whose footprints become
 * visible. current and zoom are volatile, so writes to them are visible to other threads.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Trace;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.sources.CustomGeometrySource;
import org.maplibre.android.style.sources.CustomGeometrySourceOptions;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class BuildingOverlay {
    static final int MIN_ZOOM = 13;
    static final int MAX_ZOOM = 18;
    // Footprints are indexed on the zoom-17 tile grid (2^17 tiles per axis).
    static final int TILE_ZOOM = 17;
    /**
     * Equals 2^17; a tile key packs x * TILE_SCALE + y, so x = key / TILE_SCALE and y = key %
     * TILE_SCALE, e.g. tile (3, 5) has key 393221.
     */
    static final long TILE_SCALE = 131_072L;
    /**
     * Web Mercator latitude limit; latitudes are clamped to it before projection and when padding
     * bounds.
     */
    static final double MAX_LATITUDE = 85.05112878;

    private static final int TILE_BUFFER = 16;
    private static final double TILE_TOLERANCE = 0.375;
    /**
     * Highest detail level and the starting value of zoom; a first camera zoom of 15.0 or below
     * moves to a lower level.
     */
    private static final double PENDING_LOAD_ZOOM = Double.POSITIVE_INFINITY;
    /**
     * LONG_SPAN_MIN_ZOOM and DETAIL_MIN_ZOOM act both as footprint minZoom thresholds in
     * buildIndex and as the two lower levels returned by zoomTarget.
     */
    private static final double LONG_SPAN_MIN_ZOOM = 14.75;
    private static final double DETAIL_MIN_ZOOM = 16.0;
    public static final FeatureIndex EMPTY_INDEX = new FeatureIndex(
            Collections.emptyMap(), Collections.emptyList(), null, null);

    /**
     * Live index, starting empty and replaced only by applyUpdate.
     */
    public volatile FeatureIndex current = EMPTY_INDEX;
    /**
     * Holds a detail level returned by zoomTarget, not the raw camera zoom.
     */
    public volatile double zoom = PENDING_LOAD_ZOOM;
    public final CustomGeometrySource source;

    public BuildingOverlay() {
        CustomGeometrySourceOptions options = new CustomGeometrySourceOptions()
                .withMinZoom(MIN_ZOOM)
                .withMaxZoom(MAX_ZOOM)
                .withBuffer(TILE_BUFFER)
                .withTolerance((float) TILE_TOLERANCE)
                .withClip(true)
                .withWrap(true);
        source = new CustomGeometrySource(
                "buildings",
                options,
                new app.input.CallbackDispatcher(9, this));
        // A prefetch delta of 0 stops the source from also requesting lower-zoom tiles in advance.
        source.setPrefetchZoomDelta(0);
    }

    public static LatLngBounds tileBounds(long tileKey) {
        return LatLngBounds.from(
                TILE_ZOOM,
                (int) (tileKey / TILE_SCALE),
                (int) (tileKey % TILE_SCALE));
    }

    /**
     * Maps longitude linearly onto columns clamped to [0, TILE_SCALE - 1]; longitude 0 gives
     * 65536, and 180 would give 131072, clamped to 131071.
     */
    public static int lngToTileX(double longitude) {
        return Math.max(0, Math.min(
                (int) TILE_SCALE - 1,
                (int) ((longitude + 180.0) / 360.0 * TILE_SCALE)));
    }

    /**
     * Web Mercator row: y grows southward, so northern rows have smaller numbers; latitude 0 gives
     * mercator 0 and row 65536.
     */
    public static int latToTileY(double latitude) {
        double clampedLatitude = Math.max(
                -MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double radians = Math.toRadians(clampedLatitude);
        double mercator =
                Math.log(Math.tan(radians) + 1.0 / Math.cos(radians));
        return Math.max(0, Math.min(
                (int) TILE_SCALE - 1,
                (int) ((1.0 - mercator / Math.PI) * TILE_SCALE / 2.0)));
    }

    /**
     * Inclusive test: boxes that only share an edge count as intersecting.
     */
    public static boolean boundsIntersect(LatLngBounds a, LatLngBounds b) {
        return a.getLonWest() <= b.getLonEast()
                && a.getLonEast() >= b.getLonWest()
                && a.getLatSouth() <= b.getLatNorth()
                && a.getLatNorth() >= b.getLatSouth();
    }

    /**
     * Pads each side by fraction of the span, clamped to the world; a 0.01-degree longitude span
     * with fraction 0.15 gains 0.0015 degrees east and west.
     */
    public static LatLngBounds expandBounds(LatLngBounds bounds, double fraction) {
        double lngPad = bounds.getLongitudeSpan() * fraction;
        double latPad = bounds.getLatitudeSpan() * fraction;
        return new LatLngBounds(
                Math.min(MAX_LATITUDE, bounds.getLatNorth() + latPad),
                Math.min(180.0, bounds.getLonEast() + lngPad),
                Math.max(-MAX_LATITUDE, bounds.getLatSouth() - latPad),
                Math.max(-180.0, bounds.getLonWest() - lngPad));
    }

    // Builds a closed polygon feature, or a point feature for a single-point building.
    public static Feature toFeature(ZallenoBuilding building) {
        List<Point> points = new ArrayList<>(building.getPoints().size() + 1);
        for (ZallenoLatLng point : building.getPoints()) {
            points.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        }
        // Closes the ring by repeating the first point unless the input already does.
        if (points.size() >= 3 && !points.get(0).equals(points.get(points.size() - 1))) {
            points.add(points.get(0));
        }
        // A ring needs at least 4 positions after closing: 3 distinct points become 4, while empty
        // input, 2 points, or 3 points already closed stay below 4 and yield null.
        if (points.size() != 1 && points.size() < 4) {
            return null;
        }
        Geometry geometry;
        if (points.size() == 1) {
            geometry = points.get(0);
        } else {
            geometry = Polygon.fromLngLats(List.of(points));
        }
        Feature feature = Feature.fromGeometry(geometry);
        feature.addNumberProperty("id", building.getId());
        return feature;
    }

    public static <T> FeatureIndex buildIndex(
            List<T> buildings,
            Function<T, BuildingFootprint> loader) {
        // Returns the shared EMPTY_INDEX, so replacing an empty live index with it plans no
        // redraw.
        if (buildings.isEmpty()) return EMPTY_INDEX;
        Map<Long, TileBatch> index = new HashMap<>();
        List<BuildingFootprint> spanning = new ArrayList<>();
        TileWindow lowDetail = new TileWindow();
        TileWindow highDetail = new TileWindow();
        for (T building : buildings) {
            BuildingFootprint footprint = loader.apply(building);
            if (footprint == null) continue;
            int west = footprint.westTile;
            int east = footprint.eastTile;
            int north = footprint.northTile;
            int south = footprint.southTile;
            double minZoom = footprint.minZoom;
            // Only footprints with minZoom above 14.75 widen a window: those up to 16 go to
            // lowDetail, higher ones to highDetail; both grown windows are passed to the new
            // index.
            if (minZoom > LONG_SPAN_MIN_ZOOM) {
                TileWindow window = minZoom <= DETAIL_MIN_ZOOM
                        ? lowDetail : highDetail;
                // Rows grow southward, so (west, north) and (east, south) are opposite corners.
                window.expand(west, north);
                window.expand(east, south);
            }
            // Footprints covering more than 64 tiles are kept in a separate list.
            if ((long) (east - west + 1) * (south - north + 1) > 64L) {
                spanning.add(footprint);
                continue;
            }
            for (int x = west; x <= east; x++) {
                for (int y = north; y <= south; y++) {
                    // The footprint joins the batch of every tile it covers, one batch per tile
                    // key.
                    TileBatch batch = index.computeIfAbsent(
                            x * TILE_SCALE + y,
                            key -> new TileBatch(key));
                    batch.items.add(footprint);
                }
            }
        }
        return new FeatureIndex(index, spanning,
                lowDetail.grow(), highDetail.grow());
    }

    /**
     * Only moves to a higher level invalidate; zooming out just records the level. From 14.75 to
     * 16 it redraws index.bounds, from 16 to infinity index.fullBounds, and from 14.75 straight to
     * infinity the union of both.
     */
    public final void onZoomChanged(double cameraZoom) {
        double oldBucket = zoom;
        double newBucket = zoomTarget(oldBucket, cameraZoom);
        if (newBucket == oldBucket) return;
        zoom = newBucket;
        FeatureIndex index = current;
        // Redraw the regions whose footprints become visible at the new detail level.
        LatLngBounds outline = null;
        if (newBucket > oldBucket) {
            if (oldBucket < DETAIL_MIN_ZOOM
                    && newBucket >= DETAIL_MIN_ZOOM) {
                outline = index.bounds;
            }
            if (newBucket > DETAIL_MIN_ZOOM) {
                LatLngBounds detail = index.fullBounds;
                if (detail != null) {
                    outline = outline == null
                            ? detail : outline.union(detail);
                }
            }
        }
        if (outline != null) source.invalidateRegion(outline);
    }

    // Maps a camera zoom to a detail level, with hysteresis against the current level.
    public static double zoomTarget(double current, double zoom) {
        // At level 14.75 the camera must pass 14.5 to leave it, and at 14.75 or 16 it must reach
        // 15.75 to go higher; e.g. current 16 with zoom 15.5 stays 16, while current infinity with
        // zoom 15.5 stays infinity.
        if (zoom <= 14.25 || (current == LONG_SPAN_MIN_ZOOM && zoom < 14.5)) {
            return LONG_SPAN_MIN_ZOOM;
        }
        if (zoom <= 15.0 || (current <= DETAIL_MIN_ZOOM && zoom < 15.75)) {
            return DETAIL_MIN_ZOOM;
        }
        return PENDING_LOAD_ZOOM;
    }

    // Computes the regions to invalidate when switching from the current index to the next one.
    public final MarkerArt planUpdate(FeatureIndex next) {
        FeatureIndex previous = current;
        if (previous == next) return new MarkerArt(previous, next, Collections.emptyList());
        // Spanning footprints are not tied to tiles, so any change to that list invalidates the
        // whole world.
        if (!previous.spanning.equals(next.spanning)) {
            return new MarkerArt(previous, next, List.of(LatLngBounds.world()));
        }
        Set<Long> keys = new LinkedHashSet<>(previous.index.keySet());
        keys.addAll(next.index.keySet());
        // Keeps only tiles whose batch objects differ by reference, including tiles present in
        // just one index, where get returns null for the other.
        keys.removeIf(k -> previous.index.get(k) == next.index.get(k));
        if (keys.isEmpty()) return new MarkerArt(previous, next, Collections.emptyList());
        // Bounds start inverted so the first key sets all four.
        int west = (int) TILE_SCALE;
        int east = 0;
        int north = (int) TILE_SCALE;
        int south = 0;
        for (long key : keys) {
            int x = (int) (key / TILE_SCALE);
            int y = (int) (key % TILE_SCALE);
            west = Math.min(west, x);
            east = Math.max(east, x);
            north = Math.min(north, y);
            south = Math.max(south, y);
        }
        // Use one box when the changed tiles fill enough of it; otherwise group them.
        if ((long) (east - west + 1) * (south - north + 1)
                <= keys.size() * 2L) {
            // The box is the union of the two corner tiles, each padded by 15%; e.g. changed tiles
            // (10,10) and (11,10) fill a 2-tile box, at most 2 * 2, so one box is used.
            LatLngBounds bounds = expandBounds(
                    tileBounds(west * TILE_SCALE + north), 0.15);
            if (west != east || north != south) {
                bounds = bounds.union(expandBounds(
                        tileBounds(east * TILE_SCALE + south), 0.15));
            }
            return new MarkerArt(previous, next, List.of(bounds));
        }

        // Groups tiles into blocks of 2^shift tiles per side, starting at 4 by 4 when more than 24
        // tiles changed, and coarsens one step per pass until at most 24 groups remain.
        int shift = keys.size() > 24 ? 2 : 0;
        Map<Long, TileWindow> groups;
        do {
            groups = new HashMap<>();
            for (long key : keys) {
                int x = (int) (key / TILE_SCALE);
                int y = (int) (key % TILE_SCALE);
                groups.computeIfAbsent(
                        (x >> shift) * TILE_SCALE + (y >> shift),
                        unused -> new TileWindow()).expand(x, y);
            }
            shift++;
        } while (groups.size() > 24);
        List<LatLngBounds> bounds = new ArrayList<>(groups.size());
        for (TileWindow group : groups.values()) {
            bounds.add(group.toBounds());
        }
        return new MarkerArt(previous, next, bounds);
    }

    /** Commits the prebuilt index and invalidates the plan's rendered regions. */
    public final void applyUpdate(MarkerArt marker) {
        FeatureIndex newer = current;
        // The plan is stale if the live index is no longer the one it was made against
        // (categories); it is then replanned from the live index toward the same target (aliases).
        if (marker.categories != newer) {
            marker = planUpdate((FeatureIndex) marker.aliases);
        }
        current = (FeatureIndex) marker.aliases;
        // icons holds the regions to redraw; the commit above happens even when it is empty.
        if (!((List<LatLngBounds>) marker.icons).isEmpty()) {
            Trace.beginSection("ZallenoMap invalidate footprints");
            try {
                for (LatLngBounds changed : (List<LatLngBounds>) marker.icons) {
                    source.invalidateRegion(changed);
                }
            } finally {
                Trace.endSection();
            }
        }
    }
}
