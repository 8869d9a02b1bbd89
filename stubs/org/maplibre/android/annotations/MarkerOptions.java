// Stands in for MapLibre Android's MarkerOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/** Options of a plain Marker. */
public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {
  public MarkerOptions() {}

  @Override public MarkerOptions getThis() {
    return this;
  }

  @Override public Marker getMarker() {
    if (position == null) throw new IllegalStateException("Invalid marker: position must be set");
    return new Marker(position, icon, title, snippet);
  }

  public LatLng getPosition() {
    return position;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getTitle() {
    return title;
  }

  public Icon getIcon() {
    return icon;
  }
}
