// Stands in for MapLibre Android's Polygon (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.Color;

/** A filled polygon annotation. */
public final class Polygon extends BasePointCollection {
  private int fillColor = Color.BLACK;
  private int strokeColor = Color.BLACK;

  Polygon() {}

  public int getFillColor() {
    return fillColor;
  }

  public void setFillColor(int color) {
    this.fillColor = color;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(int color) {
    this.strokeColor = color;
  }
}
