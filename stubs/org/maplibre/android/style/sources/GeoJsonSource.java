// Stands in for MapLibre Android's GeoJsonSource (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.sources;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.expressions.FeatureFilter;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.json.JSONException;
import org.json.JSONObject;

/** A GeoJSON source: keeps the data last set (or the URI it loads from) and its options. */
public class GeoJsonSource extends Source {
  private final GeoJsonOptions options;
  private FeatureCollection data = FeatureCollection.fromFeatures(new ArrayList<>());
  private URI uri;

  public GeoJsonSource(String id) {
    this(id, (GeoJsonOptions) null);
  }

  public GeoJsonSource(String id, GeoJsonOptions options) {
    super(id);
    this.options = options;
  }

  public GeoJsonSource(String id, String geoJson) {
    this(id, geoJson, null);
  }

  public GeoJsonSource(String id, String geoJson, GeoJsonOptions options) {
    this(id, options);
    setGeoJson(geoJson);
  }

  public GeoJsonSource(String id, FeatureCollection features) {
    this(id, features, null);
  }

  public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
    this(id, options);
    setGeoJson(features);
  }

  public GeoJsonSource(String id, URI uri) {
    this(id, (GeoJsonOptions) null);
    this.uri = uri;
  }

  public void setGeoJson(FeatureCollection features) {
    this.data = features != null ? features : FeatureCollection.fromFeatures(new ArrayList<>());
    this.uri = null;
  }

  /** Takes a FeatureCollection, a Feature or a bare geometry as GeoJSON text. */
  public void setGeoJson(String json) {
    String type;
    try {
      type = new JSONObject(json).optString("type");
    } catch (JSONException e) {
      throw new IllegalArgumentException("Not GeoJSON: " + e.getMessage(), e);
    }
    if ("FeatureCollection".equals(type)) {
      setGeoJson(FeatureCollection.fromJson(json));
    } else if ("Feature".equals(type)) {
      setGeoJson(FeatureCollection.fromFeature(Feature.fromJson(json)));
    } else {
      setGeoJson(FeatureCollection.fromFeature(Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}")));
    }
  }

  /** The features last set that match the filter (all of them for a null filter). */
  public List<Feature> querySourceFeatures(Expression filter) {
    List<Feature> features = data.features();
    if (features == null) return Collections.emptyList();
    List<Feature> result = new ArrayList<>();
    for (Feature feature : features) {
      if (FeatureFilter.matches(filter, feature, 0)) result.add(feature);
    }
    return result;
  }
}
