// Stands in for MapLibre Android's RasterLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

/** A layer drawing a raster source. */
public class RasterLayer extends Layer {
  public RasterLayer(String layerId, String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  public String getSourceId() {
    return sourceId;
  }

  public RasterLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
