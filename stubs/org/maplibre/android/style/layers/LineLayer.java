// Stands in for MapLibre Android's LineLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** A layer drawing lines and polygon outlines. */
public class LineLayer extends Layer {
  public LineLayer(String layerId, String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  public LineLayer withSourceLayer(String sourceLayer) {
    setSourceLayer(sourceLayer);
    return this;
  }

  public LineLayer withFilter(Expression filter) {
    setFilter(filter);
    return this;
  }

  public LineLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
