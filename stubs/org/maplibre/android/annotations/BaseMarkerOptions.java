// Stands in for MapLibre Android's BaseMarkerOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/** The common options of a marker: position, title, snippet and icon. */
public abstract class BaseMarkerOptions<U extends Marker, T extends BaseMarkerOptions<U, T>> {
  protected LatLng position;
  protected String snippet;
  protected String title;
  protected Icon icon;

  public T position(LatLng position) {
    this.position = position;
    return getThis();
  }

  public T snippet(String snippet) {
    this.snippet = snippet;
    return getThis();
  }

  public T title(String title) {
    this.title = title;
    return getThis();
  }

  public T icon(Icon icon) {
    this.icon = icon;
    return getThis();
  }

  public abstract T getThis();
}
