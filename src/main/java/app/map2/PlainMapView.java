package app.map2;

import android.content.Context;
import android.os.Bundle;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;

/**
 * MapLibre map view without logo or attribution UI.
 */
public final class PlainMapView extends MapView {
  public PlainMapView(Context context, boolean textureMode) {
    // createOptions runs as the super argument, so MapLibre is initialized before MapView's
    // constructor.
    super(context, createOptions(context, textureMode));
  }

  /** Initializes MapLibre before the options and the view are created. */
  private static MapLibreMapOptions createOptions(Context context, boolean textureMode) {
    // Must precede createFromAttributes and the view, which depend on an initialized MapLibre.
    MapLibre.getInstance(context);
    return MapLibreMapOptions.createFromAttributes(context)
        .textureMode(textureMode)
        .logoEnabled(false)
        .attributionEnabled(false);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Also turns the logo and attribution off in the UI settings once the map is ready.
    getMapAsync(new MapUiConfigurer());
  }
}
