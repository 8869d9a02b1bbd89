/*
 * Builds MapLibre style expressions for road lines: a fill colour matched on the feature's class,
 * and a width interpolated linearly over zoom. Each width stop comes from lineWidthAtZoom, which
 * interpolates a table, adds a night widening, picks a width by class and oneWay, and caps it with
 * a per-feature maximum.
 */
package app.map2;

import java.util.ArrayList;

import org.maplibre.android.style.expressions.Expression;

/**
 * Data-driven road colour and width expressions for the map style.
 */
public abstract class RoadStyles {

  /** Road fill colour by road class; a single colour at night. */
  public static Expression roadColor(boolean isNightStage) {
    // At night every class gets the same colour, so the class property is not read.
    if (isNightStage) {
      return Expression.literal("#75838f");
    }

    // light stage
    return Expression.match(
        Expression.get("class"),
        Expression.literal("motorway"), Expression.literal("#fff0c9"),
        Expression.literal("motorway_link"), Expression.literal("#fff0c9"),
        Expression.literal("trunk"), Expression.literal("#fff0c9"),
        Expression.literal("trunk_link"), Expression.literal("#fff0c9"),
        Expression.literal("primary"), Expression.literal("#fff5d9"),
        Expression.literal("primary_link"), Expression.literal("#fff5d9"),
        Expression.literal("secondary"), Expression.literal("#fffbed"),
        Expression.literal("secondary_link"), Expression.literal("#fffbed"),
        Expression.literal("service"), Expression.literal("#dce1e5"),
        Expression.literal("footway"), Expression.literal("#c8d5c5"),
        Expression.literal("path"), Expression.literal("#c8d5c5"),
        Expression.literal("#ffffff"));
  }

  /** Line width according to Zoom level and road class. */
  public static Expression lineWidth(boolean nightMode) {
    // There are fourteen stops, one for each integer zoom from 9 to 22, and MapLibre interpolates
    // linearly between them.
    Expression.Stop[] stops = new Expression.Stop[14];
    for (int i = 9; i <= 22; ++i) {
      stops[i - 9] = Expression.stop(i, lineWidthAtZoom(i, nightMode));
    }
    return Expression.interpolate(
        Expression.linear(), Expression.zoom(),
        stops);
  }

  /** Road line width at one zoom level, by road class. */
  public static Expression lineWidthAtZoom(int zoom, boolean nightMode) {
    // Each row is a zoom and four widths, used for main roads, one-way main roads and secondary
    // roads, unlisted classes, and minor classes.
    double[][] mediumWidth = {
        // zoom, then four class widths
        { 9.0, 1.1, 0.8, 0.5, 0.3 },
        { 12.0, 2.6, 1.9, 1.2, 0.6 },
        { 15.0, 5.6, 4.2, 2.8, 1.3 },
        { 18.0, 11.0, 8.5, 5.5, 2.8 },
        { 20.0, 18.0, 13.0, 8.0, 4.5 },
        { 22.0, 26.0, 20.0, 12.0, 6.5 },
    };

    // Find the table rows around this zoom and interpolate between them.
    int lower = 1;
    // Finds the first row after row 0 whose zoom is at least the requested zoom, going no further
    // than row 5. For zoom 13 this stops at row 2 (zoom 15).
    while (lower < 5 && zoom > mediumWidth[lower][0]) {
      lower += 1;
    }

    int upper = lower - 1;
    double interpolated[] = new double[4];
    // This is the fraction of the way from the lower-zoom row to the higher one: zoom 13 gives
    // (13-12)/(15-12) = 1/3. The clamp stops zooms outside 9–22 from extrapolating.
    double weightForLowerPt = (zoom - mediumWidth[upper][0]) /
        (mediumWidth[lower][0] - mediumWidth[upper][0]);
    weightForLowerPt = Math.max(0.0, Math.min(1.0, weightForLowerPt));

    for (int k = 0; k < 4; ++k) {
      interpolated[k] =
          mediumWidth[upper][k + 1] +
              weightForLowerPt * (mediumWidth[lower][k + 1] - mediumWidth[upper][k + 1]);
    }

    double orientationFactor;
    // The widening grows with zoom: 0.5 at zoom 9, 0.8 at 12, 1.0 at 13, 1.2 at 14, and 1.4 from
    // 15 up.
    if (zoom <= 12) {
      orientationFactor = 0.6 + (zoom - 10) * 0.1;
    } else if (zoom >= 15) {
      orientationFactor = 1.4;
    } else {
      orientationFactor = 0.8 + (zoom - 12) * 0.2;
    }

    // Upper bound from the feature's renderMaxWidthZ0 scaled to this zoom, at least 1.75.
    Expression maxWidth =
        Expression.max(
            Expression.literal(1.75),
            Expression.product(
                Expression.coalesce(Expression.get("renderMaxWidthZ0"),
                    Expression.literal(1000000)), Expression.literal(Math.pow(2.0, zoom))
            )
        );

    // By day the cap is reduced by the smaller of the factor and 18% of the cap. A cap of 4 at
    // zoom 12 loses min(0.8, 0.72) = 0.72.
    if (!nightMode) {
      maxWidth = Expression.subtract(
          maxWidth,
          Expression.min(
              Expression.literal(orientationFactor),
              Expression.product(
                  maxWidth, Expression.literal(0.18)))
          );
    }

    double lineStrWidth = interpolated[0];
    double pathWidth = interpolated[1];
    double trailWidth = interpolated[2];
    double trackWidth = interpolated[3];

    // Widths grow by the factor only at night.
    if (!nightMode) {
      // The factor is zeroed only after the cap above has used it, so daytime table widths stay as
      // they are.
      orientationFactor = 0.0;
    }
    lineStrWidth += orientationFactor;
    pathWidth += orientationFactor;
    trailWidth += orientationFactor;
    trackWidth += orientationFactor;

    ArrayList<Expression> roadMatchExps = new ArrayList<Expression>();
    roadMatchExps.add(Expression.get("class"));

    // For main-road classes, a feature whose oneWay is exactly true gets the narrower second
    // width, and all others get the first.
    Expression classExp = Expression.switchCase(
        Expression.eq(Expression.get("oneWay"), Expression.literal(true)),
        Expression.literal(pathWidth),
        Expression.literal(lineStrWidth));

    String[] fatMotorRoadClasses =
        { "motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link" };
    for (int i = 0; i < fatMotorRoadClasses.length; i++) {
      roadMatchExps.add(Expression.literal(fatMotorRoadClasses[i]));
      roadMatchExps.add(classExp);
    }

    String[] secondaryRoadClasses = { "secondary", "secondary_link" };
    for (int i = 0; i < secondaryRoadClasses.length; i++) {
      roadMatchExps.add(Expression.literal(secondaryRoadClasses[i]));
      roadMatchExps.add(Expression.literal(pathWidth));
    }

    String[] skinnyRoadClasses =
        { "service", "living_street", "track", "pedestrian_motorcycle",
          "footway", "pedestrian", "cycleway", "steps", "path" };
    for (int i = 0; i < skinnyRoadClasses.length; i++) {
      roadMatchExps.add(Expression.literal(skinnyRoadClasses[i]));
      roadMatchExps.add(Expression.literal(trackWidth));
    }

    // This last unpaired entry is the match fallback, used for any class not listed.
    roadMatchExps.add(Expression.literal(trailWidth));

    return Expression.min(
        Expression.match(roadMatchExps.toArray(new Expression[0])),
        maxWidth);
  }
}
