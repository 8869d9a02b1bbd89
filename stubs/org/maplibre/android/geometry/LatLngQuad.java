// Stands in for MapLibre Android's LatLngQuad (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.geometry;

/** Four corners, as an ImageSource is placed by them. */
public class LatLngQuad {
  private final LatLng topLeft;
  private final LatLng topRight;
  private final LatLng bottomRight;
  private final LatLng bottomLeft;

  public LatLngQuad(LatLng topLeft, LatLng topRight, LatLng bottomRight, LatLng bottomLeft) {
    this.topLeft = topLeft;
    this.topRight = topRight;
    this.bottomRight = bottomRight;
    this.bottomLeft = bottomLeft;
  }
}
