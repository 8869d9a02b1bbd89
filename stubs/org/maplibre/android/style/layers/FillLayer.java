// Stands in for MapLibre Android's FillLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** A layer drawing filled polygons. */
public class FillLayer extends Layer {
  public FillLayer(String layerId, String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  public FillLayer withSourceLayer(String sourceLayer) {
    setSourceLayer(sourceLayer);
    return this;
  }

  public FillLayer withFilter(Expression filter) {
    setFilter(filter);
    return this;
  }

  public FillLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
