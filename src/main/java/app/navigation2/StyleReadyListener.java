/*
 * Finishes setting up the label layer when a map style becomes ready, given the style and a flag
 * saying whether the theme changed. It adds the layer's style images. On a reload that is neither
 * the first load nor a theme change, it restores the feature snapshots captured when this listener
 * was built. It then sets the display mode and POI zoom filters from the fragment's current dark
 * mode, navigation flag and camera zoom.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.ValueHolder;

import java.util.function.BiConsumer;

import org.maplibre.android.maps.Style;

public final class StyleReadyListener implements BiConsumer {

    public final RouteLoader owner;
    public final CartographicLabelView layer;
    public final ValueHolder settings;

    public final boolean firstLoad;
    public final CacheSnapshot startCamera;
    public final CacheSnapshot endCamera;

    public StyleReadyListener(RouteLoader owner, CartographicLabelView layer, ValueHolder settings, boolean firstLoad,
                              CacheSnapshot startCamera, CacheSnapshot endCamera) {
        this.owner = owner;
        this.layer = layer;
        this.settings = settings;
        this.firstLoad = firstLoad;
        this.startCamera = startCamera;
        this.endCamera = endCamera;
    }

    @Override
    public final void accept(Object o1, Object o2) {
        Style style = (Style) o1;
        Boolean themeChanged = (Boolean) o2;
        RouteLoader loader = owner;
        CartographicLabelView layer = this.layer;
        layer.addStyleImages(style, settings);
        if (!firstLoad && !themeChanged) {
            CacheSnapshot baseFeatures = layer.baseFeatures;
            CacheSnapshot startCamera = this.startCamera;
            CacheSnapshot endCamera = this.endCamera;
            // The snapshots are compared by reference and merged only when either one differs, so
            // an unchanged layer skips mergeFeatureSets.
            if (baseFeatures != startCamera || layer.layerFeatures != endCamera) {
                layer.baseFeatures = startCamera;
                layer.layerFeatures = endCamera;
                layer.mergeFeatureSets();
            }
        }

        NavigationFragment mapController = loader.mapController;
        // These values are read when the callback runs, not when the listener was created.
        boolean themeTone = mapController.isDarkMode();
        boolean navigating = mapController.isNavigating;
        layer.setDisplayMode(themeTone, navigating);
        double zoom = mapController.mapLibreMap.getCameraPosition().zoom;
        boolean navigating2 = mapController.isNavigating;
        PoiStyleRegistry.applyZoomFilters(style, zoom, navigating2);
    }

}
