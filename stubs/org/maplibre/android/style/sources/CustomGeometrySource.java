// Stands in for MapLibre Android's CustomGeometrySource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.expressions.FeatureFilter;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/**
 * A source whose tiles come from a GeometryTileProvider. Tile data set here is kept per tile
 * (z/x/y) until its tile or region is invalidated; with no renderer, tiles are only fetched on
 * request through fetchTile.
 */
public class CustomGeometrySource extends Source {
  private final CustomGeometrySourceOptions options;
  private final GeometryTileProvider provider;
  private final Map<String, FeatureCollection> tiles = new LinkedHashMap<>();

  public CustomGeometrySource(String id, GeometryTileProvider provider) {
    this(id, new CustomGeometrySourceOptions(), provider);
  }

  public CustomGeometrySource(String id, CustomGeometrySourceOptions options, GeometryTileProvider provider) {
    super(id);
    this.options = options;
    this.provider = provider;
  }

  public CustomGeometrySourceOptions getOptions() {
    return options;
  }

  /** Asks the provider for tile (z, x, y), keeps and returns its features. */
  public synchronized FeatureCollection fetchTile(int z, int x, int y) {
    FeatureCollection data = provider.getFeaturesForBounds(LatLngBounds.from(z, x, y), z);
    setTileData(z, x, y, data);
    return data;
  }

  /**
   * The features of the tile under the point at the zoom (within the source's zoom range), fetched
   * as a renderer would fetch a tile it shows, unless it is kept.
   */
  public synchronized List<Feature> tileFeatures(org.maplibre.android.geometry.LatLng point, int zoom) {
    int z = Math.max((Integer) options.getOrDefault("minzoom", 0), Math.min((Integer) options.getOrDefault("maxzoom", 22), zoom));
    double n = Math.pow(2.0, z), lat = Math.toRadians(point.getLatitude());
    int x = (int) Math.floor((point.getLongitude() + 180.0) / 360.0 * n);
    int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * n);
    FeatureCollection tile = tiles.containsKey(z + "/" + x + "/" + y) ? tiles.get(z + "/" + x + "/" + y) : fetchTile(z, x, y);
    return tile == null || tile.features() == null ? new ArrayList<>() : tile.features();
  }

  public synchronized void setTileData(int z, int x, int y, FeatureCollection data) {
    tiles.put(z + "/" + x + "/" + y, data);
  }

  public synchronized void invalidateTile(int z, int x, int y) {
    tiles.remove(z + "/" + x + "/" + y);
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

  public synchronized List<Feature> querySourceFeatures(Expression filter) {
    List<Feature> result = new ArrayList<>();
    for (FeatureCollection tile : tiles.values()) {
      if (tile == null || tile.features() == null) continue;
      for (Feature feature : tile.features()) {
        if (FeatureFilter.matches(filter, feature, 0)) result.add(feature);
      }
    }
    return result;
  }
}
