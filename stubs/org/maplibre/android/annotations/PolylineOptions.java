// Stands in for MapLibre Android's PolylineOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/** Builds the Polyline that MapLibreMap.addPolyline adds. */
public final class PolylineOptions {
  private final Polyline polyline = new Polyline();

  public PolylineOptions() {}

  public PolylineOptions add(LatLng point) {
    polyline.addPoint(point);
    return this;
  }

  public PolylineOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) add(point);
    return this;
  }

  public PolylineOptions color(int color) {
    polyline.setColor(color);
    return this;
  }

  public PolylineOptions width(float width) {
    polyline.setWidth(width);
    return this;
  }

  public Polyline getPolyline() {
    return polyline;
  }
}
