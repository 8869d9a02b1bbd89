// Stands in for MapLibre Android's CannotAddSourceException (the MapLibre Android SDK needs a
// native renderer that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

/** Thrown when a source cannot be added, such as when its id is taken. */
public class CannotAddSourceException extends RuntimeException {
  public CannotAddSourceException(String message) {
    super(message);
  }
}
