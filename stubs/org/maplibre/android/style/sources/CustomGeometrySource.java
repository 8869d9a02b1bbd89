// Stands in for MapLibre Android's CustomGeometrySource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.FeatureCollection;

/**
 * A source whose tiles come from a GeometryTileProvider, kept per tile (z/x/y) until their region
 * is invalidated. With no renderer, no tile is fetched.
 */
public class CustomGeometrySource extends Source {
  private final CustomGeometrySourceOptions options;
  private final GeometryTileProvider provider;
  private final Map<String, FeatureCollection> tiles = new LinkedHashMap<>();

  public CustomGeometrySource(String id, CustomGeometrySourceOptions options, GeometryTileProvider provider) {
    super(id);
    this.options = options;
    this.provider = provider;
  }

  /** Drops every kept tile that overlaps the bounds. */
  public synchronized void invalidateRegion(LatLngBounds bounds) {
    tiles.keySet().removeIf(key -> {
      String[] zxy = key.split("/");
      LatLngBounds tile = LatLngBounds.from(Integer.parseInt(zxy[0]), Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]));
      return tile.getLatSouth() <= bounds.getLatNorth() && tile.getLatNorth() >= bounds.getLatSouth()
          && tile.getLonWest() <= bounds.getLonEast() && tile.getLonEast() >= bounds.getLonWest();
    });
  }
}
