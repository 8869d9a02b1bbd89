// Stands in for MapLibre Android's Icon (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.Bitmap;

/** A marker image with its id. */
public class Icon {
  private final String id;
  private final Bitmap bitmap;

  Icon(String id, Bitmap bitmap) {
    this.id = id;
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Icon)) return false;
    Icon icon = (Icon) o;
    return id.equals(icon.id) && bitmap.equals(icon.bitmap);
  }

  @Override public int hashCode() {
    return id.hashCode() * 31 + bitmap.hashCode();
  }
}
