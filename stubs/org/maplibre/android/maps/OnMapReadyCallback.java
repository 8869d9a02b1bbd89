// Stands in for MapLibre Android's OnMapReadyCallback (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

/** Called once the map of a MapView is ready. */
public interface OnMapReadyCallback {
  void onMapReady(MapLibreMap maplibreMap);
}
