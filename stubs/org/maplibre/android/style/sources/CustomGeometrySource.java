// Stands in for MapLibre Android's CustomGeometrySource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/**
 * A source whose tiles come from a GeometryTileProvider, kept per tile (z/x/y) until their region
 * is invalidated. With no renderer, a tile is fetched when a query looks at it.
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

  /**
   * The features of the tile under the point at the zoom (within the source's zoom range): the
   * kept tile, or else the provider's features for it, kept as a renderer keeps a tile it shows.
   */
  public synchronized List<Feature> tileFeatures(LatLng point, int zoom) {
    int z = Math.max((Integer) options.getOrDefault("minzoom", 0), Math.min((Integer) options.getOrDefault("maxzoom", 22), zoom));
    double n = Math.pow(2.0, z), lat = Math.toRadians(point.getLatitude());
    int x = (int) Math.floor((point.getLongitude() + 180.0) / 360.0 * n);
    int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * n);
    FeatureCollection tile = tiles.computeIfAbsent(z + "/" + x + "/" + y,
        key -> provider.getFeaturesForBounds(LatLngBounds.from(z, x, y), z));
    return tile == null || tile.features() == null ? new ArrayList<>() : tile.features();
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
