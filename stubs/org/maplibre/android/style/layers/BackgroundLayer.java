// Stands in for MapLibre Android's BackgroundLayer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

/** A layer filling the whole map with one color or pattern. */
public class BackgroundLayer extends Layer {
  public BackgroundLayer(String layerId) {
    super(layerId);
  }

  public PropertyValue<String> getBackgroundColor() {
    return getProperty("background-color", "#000000");
  }
}
