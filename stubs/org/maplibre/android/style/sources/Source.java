// Stands in for MapLibre Android's Source (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

/** A style source, known by its id. */
public abstract class Source {
  private final String id;
  private Integer prefetchZoomDelta = 4;

  protected Source(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setPrefetchZoomDelta(Integer delta) {
    this.prefetchZoomDelta = delta;
  }

  @Override public String toString() {
    return getClass().getSimpleName() + "{id=" + id + "}";
  }
}
