// Stands in for MapLibre Android's BasePointCollection (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLng;

/** An annotation made of points: a polygon or a polyline. */
public abstract class BasePointCollection extends Annotation {
  private List<LatLng> points = new ArrayList<>();

  protected BasePointCollection() {}

  public List<LatLng> getPoints() {
    return new ArrayList<>(points);
  }

  public void setPoints(List<LatLng> points) {
    this.points = new ArrayList<>(points);
  }

  public void addPoint(LatLng point) {
    points.add(point);
  }
}
