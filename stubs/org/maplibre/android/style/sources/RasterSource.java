// Stands in for MapLibre Android's RasterSource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

/** A source of raster tiles, described by a TileSet or a URL, with its tile size in pixels. */
public class RasterSource extends Source {
  public static final int DEFAULT_TILE_SIZE = 512;

  private final TileSet tileSet;
  private final String uri;
  private final int tileSize;

  public RasterSource(String id, TileSet tileSet, int tileSize) {
    super(id);
    this.tileSet = tileSet;
    this.uri = null;
    this.tileSize = tileSize;
  }

  public RasterSource(String id, String uri, int tileSize) {
    super(id);
    this.tileSet = null;
    this.uri = uri;
    this.tileSize = tileSize;
  }
}
