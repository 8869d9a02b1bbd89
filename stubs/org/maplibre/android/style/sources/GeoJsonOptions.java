// Stands in for MapLibre Android's GeoJsonOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.util.HashMap;

/** Options of a GeoJsonSource, kept by their style-spec names. */
public class GeoJsonOptions extends HashMap<String, Object> {
  public GeoJsonOptions withMaxZoom(int maxZoom) {
    put("maxzoom", maxZoom);
    return this;
  }

  public GeoJsonOptions withBuffer(int buffer) {
    put("buffer", buffer);
    return this;
  }

  public GeoJsonOptions withTolerance(float tolerance) {
    put("tolerance", tolerance);
    return this;
  }
}
