/*
 * Defers building a map data layer until get() is called. Kind 0 builds water data from an offline
 * cache's extra list, and any other kind builds road labels from a FeatureCollection, both using
 * the stored tolerance. Each call builds the result again, because nothing is cached here.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.RoadLabels;
import cn.zalleno.mapsdk.internal.WaterLayers;

import app.offline.OfflineMapCache;

import java.util.List;
import java.util.function.Supplier;

import org.maplibre.geojson.FeatureCollection;

public final class LayerSupplier implements Supplier {

    public final int kind;

    public final Object source;
    public final float tolerance;

    public LayerSupplier(Object source, float tolerance, int kind) {
        this.kind = kind;
        this.source = source;
        this.tolerance = tolerance;
    }

    @Override
    public final Object get() {
        switch (kind) {

            case 0:
                return WaterLayers.buildWaterData(
                        (List) ((OfflineMapCache) source).extra, tolerance
                );
            default:
                return RoadLabels.buildRoadLabels((FeatureCollection) source, tolerance);
        }
    }

}
