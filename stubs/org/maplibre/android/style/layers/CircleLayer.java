// Stands in for MapLibre Android's CircleLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** A layer drawing points as circles. */
public class CircleLayer extends Layer {
  public CircleLayer(String layerId, String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  public CircleLayer withFilter(Expression filter) {
    setFilter(filter);
    return this;
  }

  public CircleLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
