// Stands in for MapLibre Android's InfoWindow (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/**
 * A marker's info window: a view placed over the MapView, its bottom centre above the marker. A
 * click goes to the map's OnInfoWindowClickListener and closes the window unless it is handled.
 */
public class InfoWindow {
  private final View view;
  private final MapLibreMap maplibreMap;
  private MapView mapView;
  private Marker boundMarker;
  private LatLng position;
  private int offsetX;
  private int offsetY;
  private boolean isVisible;

  public InfoWindow(View view, MapLibreMap maplibreMap) {
    this.view = view;
    this.maplibreMap = maplibreMap;
    view.setOnClickListener(v -> {
      MapLibreMap.OnInfoWindowClickListener listener = maplibreMap.getOnInfoWindowClickListener();
      boolean handled = listener != null && boundMarker != null && listener.onInfoWindowClick(boundMarker);
      if (!handled) close();
    });
  }

  public InfoWindow open(MapView mapView, Marker boundMarker, LatLng position, int offsetX, int offsetY) {
    this.mapView = mapView;
    this.boundMarker = boundMarker;
    this.position = position;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    close();
    mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    isVisible = true;
    update();
    return this;
  }

  /** Moves the view to the marker's current screen position. */
  public void update() {
    if (mapView == null || boundMarker == null) return;
    LatLng at = boundMarker.getPosition() != null ? boundMarker.getPosition() : position;
    PointF point = maplibreMap.getProjection().toScreenLocation(at);
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    view.setX(point.x - view.getMeasuredWidth() / 2f + offsetX);
    view.setY(point.y - view.getMeasuredHeight() + offsetY);
  }

  public InfoWindow close() {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    if (isVisible && boundMarker != null) boundMarker.onInfoWindowClosed();
    isVisible = false;
    return this;
  }
}
