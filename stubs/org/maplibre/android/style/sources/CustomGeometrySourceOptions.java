// Stands in for MapLibre Android's CustomGeometrySourceOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.util.HashMap;

/** Options of a CustomGeometrySource, kept by their style-spec names. */
public class CustomGeometrySourceOptions extends HashMap<String, Object> {
  public CustomGeometrySourceOptions withWrap(boolean wrap) {
    put("wrap", wrap);
    return this;
  }

  public CustomGeometrySourceOptions withClip(boolean clip) {
    put("clip", clip);
    return this;
  }

  public CustomGeometrySourceOptions withMinZoom(int minZoom) {
    put("minzoom", minZoom);
    return this;
  }

  public CustomGeometrySourceOptions withMaxZoom(int maxZoom) {
    put("maxzoom", maxZoom);
    return this;
  }

  public CustomGeometrySourceOptions withTolerance(float tolerance) {
    put("tolerance", tolerance);
    return this;
  }

  public CustomGeometrySourceOptions withBuffer(int buffer) {
    put("buffer", buffer);
    return this;
  }
}
