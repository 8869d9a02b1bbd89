/*
 * Once the map is ready, turns off the MapLibre logo and attribution in its UI settings, so
 * neither control is shown.
 */
package app.map2;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;

/** Disables MapLibre's built-in logo and attribution controls. */
public final class MapUiConfigurer implements OnMapReadyCallback {
  @Override public void onMapReady(MapLibreMap map) {
    map.getUiSettings().setLogoEnabled(false);
    map.getUiSettings().setAttributionEnabled(false);
  }
}
