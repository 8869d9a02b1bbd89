// Stands in for MapLibre Android's GeometryTileProvider (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.FeatureCollection;

/** Supplies the features of one tile of a CustomGeometrySource. */
public interface GeometryTileProvider {
  FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel);
}
