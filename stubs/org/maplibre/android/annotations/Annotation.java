// Stands in for MapLibre Android's Annotation (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/** A marker, polygon or polyline on the map; the map gives it an id when it is added. */
public abstract class Annotation implements Comparable<Annotation> {
  private long id = -1;
  protected MapLibreMap maplibreMap;
  protected MapView mapView;

  protected Annotation() {}

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setMapLibreMap(MapLibreMap maplibreMap) {
    this.maplibreMap = maplibreMap;
  }

  public void setMapView(MapView mapView) {
    this.mapView = mapView;
  }

  @Override public int compareTo(Annotation annotation) {
    return Long.compare(annotation.getId(), id);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Annotation)) return false;
    return id != -1 && id == ((Annotation) o).getId();
  }

  @Override public int hashCode() {
    return id == -1 ? System.identityHashCode(this) : Long.hashCode(id);
  }
}
