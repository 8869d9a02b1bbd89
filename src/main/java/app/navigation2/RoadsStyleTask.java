/*
 * Publishes road GeoJSON into a loaded style. It does so only when the style and generation still
 * pass the fragment's isStyleCurrent check and the fragment still uses the same map database. It
 * then adds the feature index overlay and reapplies the POI zoom filters for the live camera zoom
 * and navigation flag.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;

import app.navigation.NavigationHelper;

import org.maplibre.android.maps.Style;

public final class RoadsStyleTask implements Runnable {
  public final NavigationFragment fragment;
  public final Style style;
  public final long styleGeneration;
  public final MapDataDatabase engine;
  public final String roadsGeoJson;
  /**
   * The constructor sets this to false, so run adds the overlay whenever both checks pass.
   */
  public final boolean skipOverlay;
  public final FeatureIndex featureIndex;

  public RoadsStyleTask(NavigationFragment fragment, Style style, long styleGeneration, MapDataDatabase engine,
          String roadsGeoJson,
          FeatureIndex featureIndex) {
    this.fragment = fragment;
    this.style = style;
    this.styleGeneration = styleGeneration;
    this.engine = engine;
    this.roadsGeoJson = roadsGeoJson;
    this.skipOverlay = false;
    this.featureIndex = featureIndex;
  }

  @Override
  public final void run() {
    NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
    NavigationFragment fragment = this.fragment;
    Style style = this.style;
    if (fragment.isStyleCurrent(style, this.styleGeneration)) {
      // This is a reference comparison. If the database was swapped after the task was built, the
      // GeoJSON no longer belongs to it and nothing is applied.
      if (this.fragment.mapDatabase == this.engine) {
        this.fragment.submitGeoJson("roads", this.roadsGeoJson, false);
        if (!this.skipOverlay) {
          this.fragment.addOverlay(this.featureIndex);
        }

        // The filters depend on the current zoom and the navigating flag, so they are recomputed
        // after the road data is submitted.
        PoiStyleRegistry.applyZoomFilters(style, this.fragment.mapLibreMap.getCameraPosition().zoom,
            this.fragment.isNavigating);
      }
    }
  }
}
