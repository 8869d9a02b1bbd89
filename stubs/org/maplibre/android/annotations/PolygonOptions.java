// Stands in for MapLibre Android's PolygonOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/** Builds the Polygon that MapLibreMap.addPolygon adds. */
public final class PolygonOptions {
  private final Polygon polygon = new Polygon();

  public PolygonOptions() {}

  public PolygonOptions add(LatLng point) {
    polygon.addPoint(point);
    return this;
  }

  public PolygonOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) add(point);
    return this;
  }

  public PolygonOptions fillColor(int color) {
    polygon.setFillColor(color);
    return this;
  }

  public PolygonOptions strokeColor(int color) {
    polygon.setStrokeColor(color);
    return this;
  }

  public Polygon getPolygon() {
    return polygon;
  }
}
