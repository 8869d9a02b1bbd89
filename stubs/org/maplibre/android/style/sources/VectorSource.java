// Stands in for MapLibre Android's VectorSource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

/** A source of vector tiles, described by a TileSet or a URL. */
public class VectorSource extends Source {
  private final TileSet tileSet;
  private final String uri;

  public VectorSource(String id, TileSet tileSet) {
    super(id);
    this.tileSet = tileSet;
    this.uri = null;
  }

  public VectorSource(String id, String uri) {
    super(id);
    this.tileSet = null;
    this.uri = uri;
  }
}
