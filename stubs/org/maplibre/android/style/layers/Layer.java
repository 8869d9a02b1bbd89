// Stands in for MapLibre Android's Layer (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;

/** A style layer: an id, its properties by name, a zoom range and, in subclasses, source and filter. */
public abstract class Layer {
  private final String id;
  private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
  private float minZoom = 0f;
  private float maxZoom = 24f;
  String sourceId;
  String sourceLayer;
  Expression filter;

  protected Layer(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /** Stores each value under its property name; a null value clears that property. */
  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> value : values) {
      if (value.value == null) {
        properties.remove(value.name);
      } else {
        properties.put(value.name, value);
      }
    }
  }

  @SuppressWarnings("unchecked")
  <T> PropertyValue<T> getProperty(String name, T fallback) {
    PropertyValue<?> value = properties.get(name);
    return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, fallback);
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceLayer(String sourceLayer) {
    this.sourceLayer = sourceLayer;
  }

  public Expression getFilter() {
    return filter;
  }

  public void setFilter(Expression filter) {
    this.filter = filter;
  }

  public PropertyValue<String> getVisibility() {
    return getProperty("visibility", Property.VISIBLE);
  }

  public float getMinZoom() {
    return minZoom;
  }

  public void setMinZoom(float zoom) {
    this.minZoom = zoom;
  }

  public float getMaxZoom() {
    return maxZoom;
  }

  public void setMaxZoom(float zoom) {
    this.maxZoom = zoom;
  }

  @Override public String toString() {
    List<PropertyValue<?>> values = new ArrayList<>(properties.values());
    return getClass().getSimpleName() + "{id=" + id + ", source=" + sourceId + ", filter=" + filter + ", properties=" + values + "}";
  }
}
