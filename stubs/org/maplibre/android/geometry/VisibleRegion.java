// Stands in for MapLibre Android's VisibleRegion (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.geometry;

/** The four screen corners on the ground and the bounds that hold them. */
public class VisibleRegion {
  public final LatLng farLeft;
  public final LatLng farRight;
  public final LatLng nearLeft;
  public final LatLng nearRight;
  public final LatLngBounds latLngBounds;

  public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
    this.farLeft = farLeft;
    this.farRight = farRight;
    this.nearLeft = nearLeft;
    this.nearRight = nearRight;
    this.latLngBounds = latLngBounds;
  }

  @Override public String toString() {
    return "[farLeft [" + farLeft + "], farRight [" + farRight + "], nearLeft [" + nearLeft
        + "], nearRight [" + nearRight + "], latLngBounds [" + latLngBounds + "]]";
  }
}
