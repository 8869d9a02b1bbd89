// Stands in for MapLibre Android's ImageSource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import android.graphics.Bitmap;
import org.maplibre.android.geometry.LatLngQuad;

/** An image placed on the map by its four corners. */
public class ImageSource extends Source {
  private LatLngQuad coordinates;
  private Bitmap bitmap;

  public ImageSource(String id, LatLngQuad coordinates, Bitmap bitmap) {
    super(id);
    this.coordinates = coordinates;
    this.bitmap = bitmap;
  }
}
