// Stands in for MapLibre Android's PropertyFactory (the MapLibre Android SDK needs a native
// renderer that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.style.layers;

import java.util.Locale;
import org.maplibre.android.style.expressions.Expression;

/** Creates PropertyValues under their style-spec names. */
public final class PropertyFactory {
  private PropertyFactory() {}

  /** A color int as the style spec's rgba() string. */
  public static String colorToRgbaString(int color) {
    // The alpha is written with three fixed decimals, so an opaque color gives "1.000" here, where
    // MapLibre's version drops trailing zeros and gives "1".
    String alpha = String.format(Locale.US, "%.3f", ((color >> 24) & 0xFF) / 255f);
    return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
  }

  public static PropertyValue<String> backgroundColor(String value) {
    return new PropertyValue<>("background-color", value);
  }

  public static PropertyValue<Expression> circleColor(Expression value) {
    return new PropertyValue<>("circle-color", value);
  }

  public static PropertyValue<String> circleColor(String value) {
    return new PropertyValue<>("circle-color", value);
  }

  public static PropertyValue<Expression> circleOpacity(Expression value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  public static PropertyValue<Float> circleOpacity(Float value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  public static PropertyValue<Float> circleRadius(Float value) {
    return new PropertyValue<>("circle-radius", value);
  }

  public static PropertyValue<String> circleStrokeColor(String value) {
    return new PropertyValue<>("circle-stroke-color", value);
  }

  public static PropertyValue<Expression> circleStrokeOpacity(Expression value) {
    return new PropertyValue<>("circle-stroke-opacity", value);
  }

  public static PropertyValue<Float> circleStrokeOpacity(Float value) {
    return new PropertyValue<>("circle-stroke-opacity", value);
  }

  public static PropertyValue<Float> circleStrokeWidth(Float value) {
    return new PropertyValue<>("circle-stroke-width", value);
  }

  public static PropertyValue<Expression> fillColor(Expression value) {
    return new PropertyValue<>("fill-color", value);
  }

  public static PropertyValue<String> fillColor(String value) {
    return new PropertyValue<>("fill-color", value);
  }

  public static PropertyValue<String> fillColor(int value) {
    return new PropertyValue<>("fill-color", colorToRgbaString(value));
  }

  public static PropertyValue<Expression> fillOpacity(Expression value) {
    return new PropertyValue<>("fill-opacity", value);
  }

  public static PropertyValue<Float> fillOpacity(Float value) {
    return new PropertyValue<>("fill-opacity", value);
  }

  public static PropertyValue<String> fillOutlineColor(String value) {
    return new PropertyValue<>("fill-outline-color", value);
  }

  public static PropertyValue<String> fillOutlineColor(int value) {
    return new PropertyValue<>("fill-outline-color", colorToRgbaString(value));
  }

  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
    return new PropertyValue<>("icon-allow-overlap", value);
  }

  public static PropertyValue<Expression> iconAnchor(Expression value) {
    return new PropertyValue<>("icon-anchor", value);
  }

  public static PropertyValue<String> iconAnchor(String value) {
    return new PropertyValue<>("icon-anchor", value);
  }

  public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
    return new PropertyValue<>("icon-ignore-placement", value);
  }

  public static PropertyValue<Expression> iconImage(Expression value) {
    return new PropertyValue<>("icon-image", value);
  }

  public static PropertyValue<String> iconImage(String value) {
    return new PropertyValue<>("icon-image", value);
  }

  public static PropertyValue<Expression> iconOffset(Expression value) {
    return new PropertyValue<>("icon-offset", value);
  }

  public static PropertyValue<Float[]> iconOffset(Float[] value) {
    return new PropertyValue<>("icon-offset", value);
  }

  public static PropertyValue<Expression> iconOpacity(Expression value) {
    return new PropertyValue<>("icon-opacity", value);
  }

  public static PropertyValue<Float> iconOpacity(Float value) {
    return new PropertyValue<>("icon-opacity", value);
  }

  public static PropertyValue<Float> iconPadding(Float value) {
    return new PropertyValue<>("icon-padding", value);
  }

  public static PropertyValue<Expression> iconSize(Expression value) {
    return new PropertyValue<>("icon-size", value);
  }

  public static PropertyValue<Float> iconSize(Float value) {
    return new PropertyValue<>("icon-size", value);
  }

  public static PropertyValue<String> lineCap(String value) {
    return new PropertyValue<>("line-cap", value);
  }

  public static PropertyValue<Expression> lineColor(Expression value) {
    return new PropertyValue<>("line-color", value);
  }

  public static PropertyValue<String> lineColor(String value) {
    return new PropertyValue<>("line-color", value);
  }

  public static PropertyValue<String> lineColor(int value) {
    return new PropertyValue<>("line-color", colorToRgbaString(value));
  }

  public static PropertyValue<Float[]> lineDasharray(Float[] value) {
    return new PropertyValue<>("line-dasharray", value);
  }

  public static PropertyValue<String> lineJoin(String value) {
    return new PropertyValue<>("line-join", value);
  }

  public static PropertyValue<Float> lineOpacity(Float value) {
    return new PropertyValue<>("line-opacity", value);
  }

  public static PropertyValue<Float> lineRoundLimit(Float value) {
    return new PropertyValue<>("line-round-limit", value);
  }

  public static PropertyValue<Expression> lineWidth(Expression value) {
    return new PropertyValue<>("line-width", value);
  }

  public static PropertyValue<Float> lineWidth(Float value) {
    return new PropertyValue<>("line-width", value);
  }

  public static PropertyValue<Float> rasterBrightnessMax(Float value) {
    return new PropertyValue<>("raster-brightness-max", value);
  }

  public static PropertyValue<Float> rasterBrightnessMin(Float value) {
    return new PropertyValue<>("raster-brightness-min", value);
  }

  public static PropertyValue<Float> rasterFadeDuration(Float value) {
    return new PropertyValue<>("raster-fade-duration", value);
  }

  public static PropertyValue<Expression> rasterOpacity(Expression value) {
    return new PropertyValue<>("raster-opacity", value);
  }

  public static PropertyValue<Expression> symbolSortKey(Expression value) {
    return new PropertyValue<>("symbol-sort-key", value);
  }

  public static PropertyValue<String> visibility(String value) {
    return new PropertyValue<>("visibility", value);
  }
}
