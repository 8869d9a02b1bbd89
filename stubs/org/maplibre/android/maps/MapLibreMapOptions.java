// Stands in for MapLibre Android's MapLibreMapOptions (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import org.maplibre.android.camera.CameraPosition;

/** Options a MapView starts with. */
public class MapLibreMapOptions {
  private boolean textureMode;
  private boolean logoEnabled = true;
  private boolean attributionEnabled = true;
  private boolean compassEnabled = true;
  private double minZoom = MapLibreMap.DEFAULT_MIN_ZOOM;
  private double maxZoom = MapLibreMap.DEFAULT_MAX_ZOOM;
  private CameraPosition cameraPosition;

  public static MapLibreMapOptions createFromAttributes(Context context) {
    return createFromAttributes(context, null);
  }

  public static MapLibreMapOptions createFromAttributes(Context context, AttributeSet attrs) {
    // Ignores context and attrs and returns the defaults in this stub, unlike MapLibre, which
    // reads the map's XML attributes into the options.
    return new MapLibreMapOptions();
  }

  public MapLibreMapOptions textureMode(boolean textureMode) {
    this.textureMode = textureMode;
    return this;
  }

  public MapLibreMapOptions logoEnabled(boolean enabled) {
    this.logoEnabled = enabled;
    return this;
  }

  public boolean getLogoEnabled() {
    return logoEnabled;
  }

  public MapLibreMapOptions attributionEnabled(boolean enabled) {
    this.attributionEnabled = enabled;
    return this;
  }

  public boolean getAttributionEnabled() {
    return attributionEnabled;
  }

  public boolean getCompassEnabled() {
    return compassEnabled;
  }

  public double getMinZoomPreference() {
    return minZoom;
  }

  public double getMaxZoomPreference() {
    return maxZoom;
  }

  public CameraPosition getCamera() {
    return cameraPosition;
  }
}
