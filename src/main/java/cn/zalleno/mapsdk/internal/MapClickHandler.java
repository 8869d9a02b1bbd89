/*
 * Forwards each map tap to CollectionPageView.onMapTap together with the layer mode this listener
 * was built for, and returns true so the click is reported as handled.
 */
package cn.zalleno.mapsdk.internal;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

public final class MapClickHandler implements MapLibreMap.OnMapClickListener {
    public final CollectionPageView mapController;
    public final MapLayerType mode;

    public MapClickHandler(CollectionPageView mapController, MapLayerType mode) {
        this.mapController = mapController;
        this.mode = mode;
    }

    @Override
    public boolean onMapClick(LatLng point) {
        CollectionPageView.onMapTap(this.mapController, this.mode, point);
        return true;
    }
}
