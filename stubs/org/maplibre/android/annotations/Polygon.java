// Stands in for MapLibre Android's Polygon (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLng;

/** A filled polygon annotation. */
public final class Polygon extends BasePointCollection {
  private int fillColor = Color.BLACK;
  private int strokeColor = Color.BLACK;
  private List<List<LatLng>> holes = new ArrayList<>();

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

  public List<List<LatLng>> getHoles() {
    return new ArrayList<>(holes);
  }

  public void setHoles(List<? extends List<LatLng>> holes) {
    this.holes = new ArrayList<>(holes);
  }
}
