// Stands in for MapLibre Android's CameraUpdateFactory (the MapLibre Android SDK needs a native
// renderer that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;

/** Creates CameraUpdates. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
    return map -> {
      if (cameraPosition.target == null) {
        return new CameraPosition.Builder(cameraPosition).target(map.getCameraPosition().target).build();
      }
      return cameraPosition;
    };
  }

  public static CameraUpdate newLatLng(LatLng latLng) {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
  }

  public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return newLatLngBounds(bounds, padding, padding, padding, padding);
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    return map -> {
      CameraPosition current = map.getCameraPosition();
      return map.getCameraForLatLngBounds(bounds, new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom}, current.bearing, current.tilt);
    };
  }

  public static CameraUpdate zoomIn() {
    return zoomBy(1);
  }

  public static CameraUpdate zoomOut() {
    return zoomBy(-1);
  }

  public static CameraUpdate zoomBy(double amount) {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(map.getCameraPosition().zoom + amount).build();
  }

  public static CameraUpdate zoomTo(double zoom) {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build();
  }
}
