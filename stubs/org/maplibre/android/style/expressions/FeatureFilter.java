// Part of the stand-in for MapLibre Android (whose renderer is native and cannot load here): the
// renderer evaluates filters and property expressions against features; this class does the same
// in plain Java for the stand-in's queryRenderedFeatures and querySourceFeatures. It is not a
// MapLibre class. It takes the array form (Expression.toArray()), legacy filters included.
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Objects;
import org.maplibre.geojson.Feature;

/** Evaluates expressions and filters against one feature at one zoom. */
public final class FeatureFilter {
  private FeatureFilter() {}

  /** True if the filter (null passes all) holds for the feature. */
  public static boolean matches(Expression filter, Feature feature, double zoom) {
    return filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature, zoom));
  }

  /** Evaluates one expression in array form, or returns a plain value as it stands. */
  public static Object evaluate(Object expression, Feature feature, double zoom) {
    if (!(expression instanceof Object[])) return expression;
    Object[] e = (Object[]) expression;
    if (e.length == 0 || !(e[0] instanceof String)) return e;
    String op = (String) e[0];
    switch (op) {
      case "literal": return e[1];
      case "zoom": return zoom;
      case "geometry-type": case "$type": return geometryType(feature);
      case "id": case "$id": return feature.id();
      case "get": return property(feature, String.valueOf(evaluate(e[1], feature, zoom)));
      case "has": return key(e[1], feature, zoom) != null && feature.hasProperty(key(e[1], feature, zoom));
      case "!has": return !feature.hasProperty(key(e[1], feature, zoom));
      case "!": return !truthy(evaluate(e[1], feature, zoom));
      case "all":
        for (int i = 1; i < e.length; i++) if (!truthy(evaluate(e[i], feature, zoom))) return false;
        return true;
      case "any":
        for (int i = 1; i < e.length; i++) if (truthy(evaluate(e[i], feature, zoom))) return true;
        return false;
      case "none":
        for (int i = 1; i < e.length; i++) if (truthy(evaluate(e[i], feature, zoom))) return false;
        return true;
      case "==": case "!=": case "<": case "<=": case ">": case ">=": {
        Object a = operand(e[1], feature, zoom);
        Object b = evaluate(e[2], feature, zoom);
        if (op.equals("==")) return same(a, b);
        if (op.equals("!=")) return !same(a, b);
        int c = compare(a, b);
        if (c == Integer.MIN_VALUE) return false;
        return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
      }
      case "in": case "!in": {
        Object a = operand(e[1], feature, zoom);
        boolean found = false;
        for (int i = 2; i < e.length; i++) found |= same(a, evaluate(e[i], feature, zoom));
        return op.equals("in") == found;
      }
      case "coalesce":
        for (int i = 1; i < e.length; i++) {
          Object v = evaluate(e[i], feature, zoom);
          if (v != null) return v;
        }
        return null;
      case "case":
        for (int i = 1; i + 1 < e.length; i += 2) if (truthy(evaluate(e[i], feature, zoom))) return evaluate(e[i + 1], feature, zoom);
        return evaluate(e[e.length - 1], feature, zoom);
      case "match": {
        Object input = evaluate(e[1], feature, zoom);
        for (int i = 2; i + 1 < e.length; i += 2) {
          Object label = e[i];
          if (label instanceof Object[] && !"literal".equals(((Object[]) label)[0])) {
            for (Object each : (Object[]) label) if (same(input, each)) return evaluate(e[i + 1], feature, zoom);
          } else if (same(input, evaluate(label, feature, zoom))) {
            return evaluate(e[i + 1], feature, zoom);
          }
        }
        return evaluate(e[e.length - 1], feature, zoom);
      }
      case "+": case "*": case "min": case "max": {
        double r = op.equals("*") ? 1 : op.equals("min") ? Double.POSITIVE_INFINITY : op.equals("max") ? Double.NEGATIVE_INFINITY : 0;
        for (int i = 1; i < e.length; i++) {
          double v = number(evaluate(e[i], feature, zoom));
          r = op.equals("+") ? r + v : op.equals("*") ? r * v : op.equals("min") ? Math.min(r, v) : Math.max(r, v);
        }
        return r;
      }
      case "-":
        return e.length == 2 ? -number(evaluate(e[1], feature, zoom))
            : number(evaluate(e[1], feature, zoom)) - number(evaluate(e[2], feature, zoom));
      case "/": return number(evaluate(e[1], feature, zoom)) / number(evaluate(e[2], feature, zoom));
      case "concat": {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < e.length; i++) {
          Object v = evaluate(e[i], feature, zoom);
          if (v != null) text.append(v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v);
        }
        return text.toString();
      }
      case "to-string": return String.valueOf(evaluate(e[1], feature, zoom));
      case "to-number": return number(evaluate(e[1], feature, zoom));
      case "to-boolean": return truthy(evaluate(e[1], feature, zoom));
      // The value passes through unchanged here, unlike MapLibre, which parses it into a color and
      // fails on a string that is not one.
      case "to-color": return evaluate(e[1], feature, zoom);
      case "step": {
        double input = number(evaluate(e[1], feature, zoom));
        Object out = evaluate(e[2], feature, zoom);
        for (int i = 3; i + 1 < e.length; i += 2) if (input >= number(evaluate(e[i], feature, zoom))) out = evaluate(e[i + 1], feature, zoom);
        return out;
      }
      // The interpolation type in the second slot is ignored, and numeric stops are always blended
      // linearly; MapLibre also honours exponential and cubic-bezier curves and blends colors,
      // where this stub returns the lower stop's output.
      case "interpolate": {
        double input = number(evaluate(e[2], feature, zoom));
        if (e.length < 5) return null;
        double lowIn = number(evaluate(e[3], feature, zoom));
        Object lowOut = evaluate(e[4], feature, zoom);
        if (input <= lowIn) return lowOut;
        for (int i = 5; i + 1 < e.length; i += 2) {
          double highIn = number(evaluate(e[i], feature, zoom));
          Object highOut = evaluate(e[i + 1], feature, zoom);
          if (input <= highIn) {
            if (!(lowOut instanceof Number) || !(highOut instanceof Number)) return lowOut;
            double t = (input - lowIn) / (highIn - lowIn);
            return number(lowOut) + t * (number(highOut) - number(lowOut));
          }
          lowIn = highIn;
          lowOut = highOut;
        }
        return lowOut;
      }
      // An operator not listed here gives null in this stub, while MapLibre rejects such an
      // expression when it is parsed.
      default: return null;
    }
  }

  /** A comparison's left side: in the legacy filter form a bare string names a property. */
  private static Object operand(Object arg, Feature feature, double zoom) {
    if (arg instanceof String) {
      String key = (String) arg;
      if (key.equals("$type")) return geometryType(feature);
      if (key.equals("$id")) return feature.id();
      return property(feature, key);
    }
    return evaluate(arg, feature, zoom);
  }

  private static String key(Object arg, Feature feature, double zoom) {
    Object key = evaluate(arg, feature, zoom);
    return key == null ? null : key.toString();
  }

  private static String geometryType(Feature feature) {
    if (feature.geometry() == null) return null;
    String type = feature.geometry().type();
    return type.startsWith("Multi") ? type.substring(5) : type;
  }

  private static Object property(Feature feature, String key) {
    JsonElement element = feature.getProperty(key);
    if (element == null || element.isJsonNull()) return null;
    if (element.isJsonPrimitive()) {
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isBoolean()) return primitive.getAsBoolean();
      if (primitive.isNumber()) return primitive.getAsDouble();
      return primitive.getAsString();
    }
    return element.toString();
  }

  private static boolean truthy(Object value) {
    return Boolean.TRUE.equals(value);
  }

  private static double number(Object value) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof String) {
      try {
        return Double.parseDouble((String) value);
      } catch (NumberFormatException e) {
        return Double.NaN;
      }
    }
    if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
    return Double.NaN;
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
    return Objects.equals(a, b);
  }

  private static int compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
    return Integer.MIN_VALUE;
  }
}
