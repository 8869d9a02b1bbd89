package app.map2;

import app.geo2.LatLng2;

/**
 * A projected point with its id and geographic position.
 */
public final class ScreenPoint {
  /** Identifier of the point. */
  public final int id;

  /** Screen position in pixels (already projected). */
  public final double screenX;
  public final double screenY;

  /** Geographic position. */
  public final LatLng2 coordinate;

  public ScreenPoint(int id, double screenX, double screenY,
      LatLng2 coordinate) {
    this.id = id;
    this.screenX = screenX;
    this.screenY = screenY;
    this.coordinate = coordinate;
    // The check runs after the fields are assigned, but the constructor still throws on NaN or
    // infinite pixels. The coordinate is not checked here.
    if (Double.isInfinite(screenX) || Double.isNaN(screenX)
        || Double.isInfinite(screenY) || Double.isNaN(screenY)) {
      throw new IllegalArgumentException("Finite screen position required");
    }
  }
}
