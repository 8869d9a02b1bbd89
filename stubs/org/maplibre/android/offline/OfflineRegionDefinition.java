// Stands in for MapLibre Android's OfflineRegionDefinition (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/** What an offline region covers. */
public interface OfflineRegionDefinition {
  LatLngBounds getBounds();

  double getMinZoom();

  double getMaxZoom();

  float getPixelRatio();

  String getStyleURL();

  String getType();
}
