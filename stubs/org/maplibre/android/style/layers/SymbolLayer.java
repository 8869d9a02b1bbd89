// Stands in for MapLibre Android's SymbolLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** A layer drawing icons and text. */
public class SymbolLayer extends Layer {
  public SymbolLayer(String layerId, String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  public SymbolLayer withFilter(Expression filter) {
    setFilter(filter);
    return this;
  }

  public PropertyValue<String> getIconImage() {
    return getProperty("icon-image", "");
  }

  public SymbolLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
