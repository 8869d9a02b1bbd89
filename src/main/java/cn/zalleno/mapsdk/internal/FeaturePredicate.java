/*
 * One Predicate whose test depends on the mode. Mode 0 keeps features whose captureKind is not
 * "poi". Mode 1 keeps features that draw a name or an icon. Any other mode keeps CacheKey entries
 * that intersect the route.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Predicate;

import org.maplibre.geojson.Feature;

public final class FeaturePredicate
    implements Predicate {
  public final int mode;

  public FeaturePredicate(int mode) {
    this.mode = mode;
  }

  @Override
  public final boolean test(Object input) {
    switch (mode) {
      case 0:
        Feature feature = (Feature) input;
        // Features without captureKind pass, since equals on null is false.
        return !"poi".equals(feature.getStringProperty("captureKind"));
      case 1:
        Feature point = (Feature) input;
        return point.getBooleanProperty("drawName") || point.getBooleanProperty("drawIcon");
      default:
        app.map3.CacheKey entry = (app.map3.CacheKey) input;
        return entry.intersectsRoute;
    }
  }
}
