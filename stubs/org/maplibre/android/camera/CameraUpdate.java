// Stands in for MapLibre Android's CameraUpdate (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

/** A camera change, resolved against the map's current camera when it is applied. */
public interface CameraUpdate {
  CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
