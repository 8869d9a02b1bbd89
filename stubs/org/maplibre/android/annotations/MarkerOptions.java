// Stands in for MapLibre Android's MarkerOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

/** Options of a plain Marker. */
public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {
  public MarkerOptions() {}

  @Override public MarkerOptions getThis() {
    return this;
  }

  public Marker getMarker() {
    if (position == null) throw new IllegalStateException("Invalid marker: position must be set");
    return new Marker(position, icon, title, snippet);
  }
}
