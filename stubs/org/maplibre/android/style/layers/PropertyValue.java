// Stands in for MapLibre Android's PropertyValue (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** One layer property: its style-spec name and its value (a constant or an Expression). */
public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean isExpression() {
    return !isNull() && value instanceof Expression;
  }

  public boolean isValue() {
    return !isNull() && !isExpression();
  }

  public T getValue() {
    return isValue() ? value : null;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PropertyValue)) return false;
    PropertyValue<?> other = (PropertyValue<?>) o;
    return name.equals(other.name) && java.util.Objects.deepEquals(value, other.value);
  }

  @Override public int hashCode() {
    return name.hashCode() * 31 + java.util.Objects.hashCode(value);
  }

  @Override public String toString() {
    Object shown = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
    return String.format("%s: %s", name, shown);
  }
}
