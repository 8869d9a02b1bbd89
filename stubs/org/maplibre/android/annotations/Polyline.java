// Stands in for MapLibre Android's Polyline (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.Color;

/** A line annotation. */
public final class Polyline extends BasePointCollection {
  private int color = Color.BLACK;
  private float width = 10;

  Polyline() {}

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setWidth(float width) {
    this.width = width;
  }
}
