// Stands in for MapLibre Android's Projection (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Converts between the ground and the MapView's pixels with Web-Mercator math: 512-pixel tiles,
 * so the world is 512 * 2^zoom pixels wide; the camera target sits at the centre of the padded
 * view and the bearing turns the map about it. Tilt is not modelled (the view is seen from above).
 */
public class Projection {
  static final double TILE_SIZE = 512.0;
  static final double MAX_LATITUDE = 85.051128779806604;

  private final MapLibreMap map;
  private final MapView mapView;

  Projection(MapLibreMap map, MapView mapView) {
    this.map = map;
    this.mapView = mapView;
  }

  public PointF toScreenLocation(LatLng location) {
    double[] xy = project(location.getLatitude(), location.getLongitude());
    return new PointF((float) xy[0], (float) xy[1]);
  }

  public LatLng fromScreenLocation(PointF point) {
    LatLng unwrapped = unproject(point.x, point.y);
    return unwrapped.wrap();
  }

  /** Converts [lat0, lon0, lat1, lon1, ...] into [x0, y0, x1, y1, ...]. */
  public void toScreenLocations(double[] coordinates, double[] screenLocations) {
    for (int i = 0; i + 1 < coordinates.length && i + 1 < screenLocations.length; i += 2) {
      double[] xy = project(coordinates[i], coordinates[i + 1]);
      screenLocations[i] = xy[0];
      screenLocations[i + 1] = xy[1];
    }
  }

  public VisibleRegion getVisibleRegion() {
    return getVisibleRegion(true);
  }

  /** The ground under the view's corners (the padded area's corners when ignorePadding is false). */
  public VisibleRegion getVisibleRegion(boolean ignorePadding) {
    double[] pad = ignorePadding ? new double[4] : padding();
    float left = (float) pad[0];
    float top = (float) pad[1];
    float right = (float) (mapView.getWidth() - pad[2]);
    float bottom = (float) (mapView.getHeight() - pad[3]);
    LatLng topLeft = unproject(left, top);
    LatLng topRight = unproject(right, top);
    LatLng bottomRight = unproject(right, bottom);
    LatLng bottomLeft = unproject(left, bottom);
    double north = Math.max(Math.max(topLeft.getLatitude(), topRight.getLatitude()), Math.max(bottomLeft.getLatitude(), bottomRight.getLatitude()));
    double south = Math.min(Math.min(topLeft.getLatitude(), topRight.getLatitude()), Math.min(bottomLeft.getLatitude(), bottomRight.getLatitude()));
    double east = Math.max(Math.max(topLeft.getLongitude(), topRight.getLongitude()), Math.max(bottomLeft.getLongitude(), bottomRight.getLongitude()));
    double west = Math.min(Math.min(topLeft.getLongitude(), topRight.getLongitude()), Math.min(bottomLeft.getLongitude(), bottomRight.getLongitude()));
    if (east - west >= 360.0) {
      east = 180.0;
      west = -180.0;
    }
    return new VisibleRegion(topLeft, topRight, bottomLeft, bottomRight, LatLngBounds.from(north, east, south, west));
  }

  // ---- Web-Mercator math ----

  static double worldSize(double zoom) {
    return TILE_SIZE * Math.pow(2.0, zoom);
  }

  static double clampLatitude(double latitude) {
    return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
  }

  /** World pixel x of a longitude (not wrapped). */
  static double lonToX(double longitude, double worldSize) {
    return (longitude + 180.0) / 360.0 * worldSize;
  }

  static double latToY(double latitude, double worldSize) {
    double phi = Math.toRadians(clampLatitude(latitude));
    return (1.0 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2.0 * worldSize;
  }

  static double xToLon(double x, double worldSize) {
    return x / worldSize * 360.0 - 180.0;
  }

  static double yToLat(double y, double worldSize) {
    double n = Math.PI * (1.0 - 2.0 * y / worldSize);
    return clampLatitude(Math.toDegrees(Math.atan(Math.sinh(n))));
  }

  private double[] padding() {
    double[] pad = map.getCameraPosition().padding;
    return pad != null && pad.length == 4 ? pad : new double[4];
  }

  /** The screen point the camera target is drawn at: the centre of the padded view. */
  PointF center() {
    double[] pad = padding();
    double width = mapView.getWidth();
    double height = mapView.getHeight();
    return new PointF((float) (pad[0] + (width - pad[0] - pad[2]) / 2.0), (float) (pad[1] + (height - pad[1] - pad[3]) / 2.0));
  }

  private double[] project(double latitude, double longitude) {
    CameraPosition camera = map.getCameraPosition();
    double world = worldSize(camera.zoom);
    LatLng target = camera.target;
    double dLon = longitude - target.getLongitude();
    dLon = dLon - 360.0 * Math.floor((dLon + 180.0) / 360.0);
    double dx = dLon / 360.0 * world;
    double dy = latToY(latitude, world) - latToY(target.getLatitude(), world);
    double b = Math.toRadians(camera.bearing);
    PointF c = center();
    return new double[] {c.x + dx * Math.cos(b) + dy * Math.sin(b), c.y - dx * Math.sin(b) + dy * Math.cos(b)};
  }

  /** The ground under a screen point, its longitude not wrapped. */
  LatLng unproject(double x, double y) {
    CameraPosition camera = map.getCameraPosition();
    double world = worldSize(camera.zoom);
    PointF c = center();
    double sx = x - c.x;
    double sy = y - c.y;
    double b = Math.toRadians(camera.bearing);
    double dx = sx * Math.cos(b) - sy * Math.sin(b);
    double dy = sx * Math.sin(b) + sy * Math.cos(b);
    LatLng target = camera.target;
    double lon = target.getLongitude() + dx / world * 360.0;
    double lat = yToLat(latToY(target.getLatitude(), world) + dy, world);
    return new LatLng(lat, lon);
  }
}
