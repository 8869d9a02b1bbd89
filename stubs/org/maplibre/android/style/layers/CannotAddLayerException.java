// Stands in for MapLibre Android's CannotAddLayerException (the MapLibre Android SDK needs a native
// renderer that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

/** Thrown when a layer cannot be added, such as when its id is taken or its anchor layer is missing. */
public class CannotAddLayerException extends RuntimeException {
  public CannotAddLayerException(String message) {
    super(message);
  }
}
