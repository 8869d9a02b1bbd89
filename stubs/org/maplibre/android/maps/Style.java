// Stands in for MapLibre Android's Style (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;

/**
 * A loaded style: keeps its sources, its layers (bottom to top) and its images, and returns them.
 * A style made from JSON holds the sources and layers that the JSON names. Once the map loads
 * another style, this one is no longer fully loaded.
 */
public class Style {
  private final Builder builder;
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  private boolean fullyLoaded;

  private Style(Builder builder) {
    this.builder = builder;
  }

  // ---- sources ----

  public void addSource(Source source) {
    if (sources.containsKey(source.getId())) {
      throw new CannotAddSourceException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  public Source getSource(String id) {
    return sources.get(id);
  }

  @SuppressWarnings("unchecked")
  public <T extends Source> T getSourceAs(String sourceId) {
    return (T) sources.get(sourceId);
  }

  /** Removes the source unless a layer still uses it; true if it was removed. */
  public boolean removeSource(String sourceId) {
    if (!sources.containsKey(sourceId)) return false;
    for (Layer layer : layers) {
      if (sourceId.equals(MapLibreMap.sourceIdOf(layer))) return false;
    }
    sources.remove(sourceId);
    return true;
  }

  // ---- layers ----

  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  public Layer getLayer(String id) {
    int index = indexOf(id);
    return index < 0 ? null : layers.get(index);
  }

  @SuppressWarnings("unchecked")
  public <T extends Layer> T getLayerAs(String layerId) {
    return (T) getLayer(layerId);
  }

  public void addLayer(Layer layer) {
    addLayerAt(layer, layers.size());
  }

  public void addLayerBelow(Layer layer, String below) {
    addLayerAt(layer, anchor(below));
  }

  public void addLayerAbove(Layer layer, String above) {
    addLayerAt(layer, anchor(above) + 1);
  }

  public void addLayerAt(Layer layer, int index) {
    if (indexOf(layer.getId()) >= 0) throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
    if (index < 0 || index > layers.size()) throw new CannotAddLayerException("Layer index " + index + " is out of range");
    layers.add(index, layer);
  }

  public boolean removeLayer(String layerId) {
    int index = indexOf(layerId);
    if (index < 0) return false;
    layers.remove(index);
    return true;
  }

  private int indexOf(String layerId) {
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).getId().equals(layerId)) return i;
    }
    return -1;
  }

  private int anchor(String layerId) {
    int index = indexOf(layerId);
    if (index < 0) throw new CannotAddLayerException("Layer " + layerId + " not found");
    return index;
  }

  // ---- images ----

  public void addImage(String name, Bitmap image) {
    addImage(name, image, false);
  }

  /**
   * The sdf flag is ignored here and the image is stored as a plain bitmap, whereas the library's
   * Style marks an image added with sdf true as a signed-distance-field image, so that icon colour
   * properties can recolour it.
   */
  public void addImage(String name, Bitmap image, boolean sdf) {
    images.put(name, image);
  }

  public void addImages(HashMap<String, Bitmap> images) {
    addImages(images, false);
  }

  /**
   * As with the single-image overload, sdf is dropped here, while the library registers every
   * image in the map as a signed-distance-field image when sdf is true.
   */
  public void addImages(HashMap<String, Bitmap> images, boolean sdf) {
    this.images.putAll(images);
  }

  public void removeImage(String name) {
    images.remove(name);
  }

  public Bitmap getImage(String id) {
    return images.get(id);
  }

  // ---- state ----

  public boolean isFullyLoaded() {
    return fullyLoaded;
  }

  void onDidFinishLoadingStyle() {
    fullyLoaded = true;
  }

  void clear() {
    fullyLoaded = false;
  }

  /** Called when a style has loaded. */
  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  /** Describes a style by JSON; the map builds the Style from it. */
  public static class Builder {
    private String styleJson;

    public Builder fromJson(String styleJson) {
      this.styleJson = styleJson;
      return this;
    }

    /** Makes the Style with the sources and layers its JSON names. */
    Style build() {
      Style style = new Style(this);
      String json = styleJson;
      if (json != null && !json.trim().isEmpty()) {
        try {
          // The JSON is parsed and its sources and layers are added synchronously, inside build,
          // and malformed JSON throws IllegalArgumentException straight away. The library's Style
          // instead hands the JSON to its native renderer, which loads it in the background and
          // reports a failure through the map's load-failure listener.
          style.load(new JSONObject(json));
        } catch (JSONException e) {
          throw new IllegalArgumentException("Invalid style JSON: " + e.getMessage(), e);
        }
      }
      return style;
    }
  }

  private void load(JSONObject json) throws JSONException {
    JSONObject sourceSpecs = json.optJSONObject("sources");
    if (sourceSpecs != null) {
      for (Iterator<String> ids = sourceSpecs.keys(); ids.hasNext(); ) {
        String id = ids.next();
        Source source = sourceFromJson(id, sourceSpecs.getJSONObject(id));
        if (source != null) addSource(source);
      }
    }
    JSONArray layerSpecs = json.optJSONArray("layers");
    if (layerSpecs != null) {
      for (int i = 0; i < layerSpecs.length(); i++) {
        Layer layer = layerFromJson(layerSpecs.getJSONObject(i));
        if (layer != null) addLayer(layer);
      }
    }
  }

  private static Source sourceFromJson(String id, JSONObject spec) throws JSONException {
    String type = spec.optString("type");
    switch (type) {
      case "geojson": {
        Object data = spec.opt("data");
        if (data instanceof JSONObject) return new GeoJsonSource(id, data.toString());
        if (data instanceof String) return new GeoJsonSource(id, URI.create((String) data));
        return new GeoJsonSource(id);
      }
      case "vector":
        return spec.has("tiles") ? new VectorSource(id, tileSet(spec)) : new VectorSource(id, spec.optString("url"));
      case "raster":
        int tileSize = spec.optInt("tileSize", RasterSource.DEFAULT_TILE_SIZE);
        return spec.has("tiles") ? new RasterSource(id, tileSet(spec), tileSize) : new RasterSource(id, spec.optString("url"), tileSize);
      // Any other source type, such as raster-dem or image, or a missing type, gives null here,
      // and load then leaves that source out, unlike the library, whose native style parser loads
      // those types as well.
      default:
        return null;
    }
  }

  private static TileSet tileSet(JSONObject spec) throws JSONException {
    JSONArray urls = spec.getJSONArray("tiles");
    String[] tiles = new String[urls.length()];
    for (int i = 0; i < tiles.length; i++) tiles[i] = urls.getString(i);
    TileSet tileSet = new TileSet("2.1.0", tiles);
    if (spec.has("minzoom")) tileSet.setMinZoom((float) spec.getDouble("minzoom"));
    if (spec.has("maxzoom")) tileSet.setMaxZoom((float) spec.getDouble("maxzoom"));
    if (spec.has("attribution")) tileSet.setAttribution(spec.getString("attribution"));
    return tileSet;
  }

  private static Layer layerFromJson(JSONObject spec) throws JSONException {
    String id = spec.getString("id");
    String source = spec.optString("source", null);
    Layer layer;
    switch (spec.optString("type")) {
      case "background": layer = new BackgroundLayer(id); break;
      case "fill": layer = new FillLayer(id, source); break;
      case "line": layer = new LineLayer(id, source); break;
      case "symbol": layer = new SymbolLayer(id, source); break;
      case "circle": layer = new CircleLayer(id, source); break;
      case "raster": layer = new RasterLayer(id, source); break;
      // Layer types outside these six, such as fill-extrusion, heatmap or hillshade, give null,
      // and load skips them, so a style using them has fewer layers here than under the library,
      // which renders those types.
      default: return null;
    }
    Expression filter = spec.has("filter") ? Expression.raw(spec.getJSONArray("filter").toString()) : null;
    String sourceLayer = spec.optString("source-layer", null);
    if (layer instanceof FillLayer) {
      ((FillLayer) layer).setFilter(filter);
      if (sourceLayer != null) ((FillLayer) layer).setSourceLayer(sourceLayer);
    } else if (layer instanceof LineLayer) {
      ((LineLayer) layer).setFilter(filter);
      if (sourceLayer != null) ((LineLayer) layer).setSourceLayer(sourceLayer);
    } else if (layer instanceof SymbolLayer) {
      ((SymbolLayer) layer).setFilter(filter);
      if (sourceLayer != null) ((SymbolLayer) layer).setSourceLayer(sourceLayer);
    } else if (layer instanceof CircleLayer) {
      ((CircleLayer) layer).setFilter(filter);
      if (sourceLayer != null) ((CircleLayer) layer).setSourceLayer(sourceLayer);
    }
    if (spec.has("minzoom")) layer.setMinZoom((float) spec.getDouble("minzoom"));
    if (spec.has("maxzoom")) layer.setMaxZoom((float) spec.getDouble("maxzoom"));
    for (String group : new String[] {"layout", "paint"}) {
      JSONObject properties = spec.optJSONObject(group);
      if (properties == null) continue;
      for (Iterator<String> names = properties.keys(); names.hasNext(); ) {
        String name = names.next();
        layer.setProperties(new PropertyValue<>(name, propertyFromJson(properties.get(name))));
      }
    }
    return layer;
  }

  /** An expression for an array that starts with an operator, a Float[] for a number array. */
  private static Object propertyFromJson(Object value) throws JSONException {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      if (array.length() > 0 && array.get(0) instanceof String) return Expression.raw(array.toString());
      Float[] numbers = new Float[array.length()];
      for (int i = 0; i < numbers.length; i++) numbers[i] = (float) array.getDouble(i);
      return numbers;
    }
    if (value instanceof Number) return ((Number) value).floatValue();
    if (value == JSONObject.NULL) return null;
    return value instanceof JSONObject ? value.toString() : value;
  }
}
