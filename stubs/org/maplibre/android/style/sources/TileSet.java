// Stands in for MapLibre Android's TileSet (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

/** A TileJSON description: tile URL templates, zoom range, bounds and attribution. */
public class TileSet {
  private final String tilejson;
  private final String[] tiles;
  private String attribution;
  private Float minZoom;
  private Float maxZoom;
  private Float[] bounds;

  public TileSet(String tilejson, String... tiles) {
    this.tilejson = tilejson;
    this.tiles = tiles;
  }

  public void setAttribution(String attribution) {
    this.attribution = attribution;
  }

  public void setMinZoom(float minZoom) {
    this.minZoom = minZoom;
  }

  public void setMaxZoom(float maxZoom) {
    this.maxZoom = maxZoom;
  }

  /** West, south, east, north. */
  public void setBounds(float... bounds) {
    this.bounds = new Float[bounds.length];
    for (int i = 0; i < bounds.length; i++) this.bounds[i] = bounds[i];
  }
}
