/*
 * Wraps one building footprint for a map overlay. The GeoJSON feature is built lazily from the
 * building through the supplied factory, tagged with its minimum zoom, and then cached. The
 * constructor computes, up front, the tile columns and rows that the bounds span, using
 * BuildingOverlay's coordinate-to-tile helpers. Equality goes by building id and points when
 * buildings are present, and by the feature otherwise, while the hash uses only the id or the
 * feature.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;

import java.util.function.Function;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Feature;

public final class BuildingFootprint {

    /**
     * When buildingIn is null, feature must be non-null, because hashCode then calls
     * feature.hashCode(). West and east give the column range, and north and south give the row
     * range.
     */
    public BuildingFootprint(Feature feature, ZallenoBuilding buildingIn, Function featureFactoryIn, LatLngBounds boundsIn, double minZoomIn) {
        this.feature = feature;
        this.building = buildingIn;
        this.featureFactory = featureFactoryIn;
        this.minZoom = minZoomIn;
        this.bounds = boundsIn;
        this.westTile = BuildingOverlay.lngToTileX(boundsIn.getLonWest());
        this.eastTile = BuildingOverlay.lngToTileX(boundsIn.getLonEast());
        this.northTile = BuildingOverlay.latToTileY(boundsIn.getLatNorth());
        this.southTile = BuildingOverlay.latToTileY(boundsIn.getLatSouth());
    }

    // builds the feature lazily on first use
    public final Feature getFeature() {
        // Uses double-checked locking: the volatile field is read once without the lock, and the
        // factory runs at most once under this object's monitor.
        Feature feature1 = this.feature;
        if (feature1 != null) {
            return feature1;
        } else {
            synchronized (this) {
                if (this.feature == null) {
                    Feature feature3 = (Feature) this.featureFactory.apply(this.building);
                    // The minZoom property is added before the field is published, so no thread
                    // sees the feature without it.
                    feature3.addNumberProperty("footprintMinZoom", this.minZoom);
                    this.feature = feature3;
                }

                return this.feature;
            }
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof BuildingFootprint)) {
            return false;
        } else {
            BuildingFootprint buildingFootprint = (BuildingFootprint) obj;
            ZallenoBuilding building1 = this.building;
            // Two footprints with the same id and equal point lists are equal even when their
            // features differ.
            if (building1 != null && buildingFootprint.building != null) {
                if (building1.getId() == buildingFootprint.building.getId() && this.building.getPoints().equals(buildingFootprint.building.getPoints())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Reached when either building is null. Both buildings must be null and the
                // features equal. This reads the field directly, so it never triggers lazy
                // building.
                return this.building == buildingFootprint.building && this.feature.equals(buildingFootprint.feature);
            }
        }
    }

    public final int hashCode() {
        ZallenoBuilding building1 = this.building;
        int result;
        if (building1 == null) {
            result = this.feature.hashCode();
        } else {
            long id = building1.getId();
            // Folds the 64-bit id into 32 bits the way Long.hashCode does. For example, id
            // 0x100000002 gives 0x100000002 ^ 1, which truncates to 3.
            result = (int) (id ^ id >>> 32);
        }
        return result;
    }

    public final Function featureFactory;
    public final int eastTile;
    public final int northTile;
    public final int southTile;
    public final int westTile;
    public final LatLngBounds bounds;
    public final double minZoom;
    public final ZallenoBuilding building;
    public volatile Feature feature;
}
