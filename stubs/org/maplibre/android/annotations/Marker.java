// Stands in for MapLibre Android's Marker (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/** A point annotation with an icon, a title and a snippet, and an info window it can show. */
public class Marker extends Annotation {
  private LatLng position;
  private String snippet;
  private Icon icon;
  private String title;
  private InfoWindow infoWindow;
  private boolean infoWindowShown;

  Marker(LatLng position, Icon icon, String title, String snippet) {
    this.position = position;
    this.icon = icon;
    this.title = title;
    this.snippet = snippet;
  }

  public LatLng getPosition() {
    return position;
  }

  public void setPosition(LatLng position) {
    this.position = position;
    if (infoWindowShown && infoWindow != null) infoWindow.update();
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public String getTitle() {
    return title;
  }

  public boolean isInfoWindowShown() {
    return infoWindowShown;
  }

  public InfoWindow getInfoWindow() {
    return infoWindow;
  }

  public void hideInfoWindow() {
    if (infoWindow != null) infoWindow.close();
    infoWindowShown = false;
  }

  /**
   * Shows the info window above this marker: the view from the map's InfoWindowAdapter, else a
   * text view with the title and snippet.
   */
  public InfoWindow showInfoWindow(MapLibreMap maplibreMap, MapView mapView) {
    setMapLibreMap(maplibreMap);
    setMapView(mapView);
    if (infoWindow != null) infoWindow.close();
    View content = null;
    MapLibreMap.InfoWindowAdapter adapter = maplibreMap.getInfoWindowAdapter();
    if (adapter != null) content = adapter.getInfoWindow(this);
    if (content == null) {
      TextView text = new TextView(mapView.getContext());
      text.setText(snippet == null || snippet.isEmpty() ? title : title + "\n" + snippet);
      text.setBackgroundColor(Color.WHITE);
      text.setTextColor(Color.BLACK);
      int pad = Math.round(8 * mapView.getResources().getDisplayMetrics().density);
      text.setPadding(pad, pad, pad, pad);
      content = text;
    }
    infoWindow = new InfoWindow(content, maplibreMap);
    int offsetY = icon != null && icon.getBitmap() != null ? -icon.getBitmap().getHeight() : 0;
    infoWindow.open(mapView, this, position, 0, offsetY);
    infoWindowShown = true;
    return infoWindow;
  }

  void onInfoWindowClosed() {
    infoWindowShown = false;
  }

  @Override public String toString() {
    return "Marker [position[" + getPosition() + "]]";
  }
}
