/*
 * Pushes road, POI and building GeoJSON prepared by OfflineMapCache into a collection page's map
 * style on the UI thread, after checking that the update is not stale. The version must equal the
 * fragment's lastRouteTime, and the page, map and style must be the ones captured at creation.
 * When flag is set, only roads and zoom filters are refreshed. Otherwise POI labels, the POI
 * source, buildings when JSON is present and the page's capture features are replaced too.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.RoadLabels;

import app.offline.OfflineMapCache;

import java.util.List;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

// 瓦片样式更新任务，处理瓦片样式更新相关的异步任务
public final class TileStyleUpdate implements Runnable {
    public final OfflineMapCache holder;
    public final long version;
    public final CollectionPageView session;
    public final MapLibreMap map;
    public final Style style;
    public final String roadsJson;
    public final boolean flag;
    public final OfflineMapCache layerData;
    public final String poisJson;
    public final String buildingsJson;

    public TileStyleUpdate(OfflineMapCache holder, long version, CollectionPageView session, MapLibreMap map, Style style, String roadsJson, boolean flag, OfflineMapCache layerData, String poisJson, String buildingsJson) {
        this.holder = holder;
        this.version = version;
        this.session = session;
        this.map = map;
        this.style = style;
        this.roadsJson = roadsJson;
        this.flag = flag;
        this.layerData = layerData;
        this.poisJson = poisJson;
        this.buildingsJson = buildingsJson;
    }

    @Override
    public final void run() {
        NavigationFragment owner = (NavigationFragment) this.holder.owner;
        // Any mismatch means a newer route time or a different page, map or style is now current,
        // so this update does nothing.
        if (this.version != owner.lastRouteTime || owner.collectionPage != this.session || !this.session.isCurrentMap(this.map) || this.map.getStyle() != this.style) {
            return;
        }
        float density = owner.getResources().getDisplayMetrics().density;
        // The road name images are built from the same JSON that the roads source receives next.
        RoadLabels.updateRoadNameImages(this.style, this.roadsJson, density);
        ((GeoJsonSource) this.style.getSource("roads")).setGeoJson(this.roadsJson);
        if (!this.flag) {
            OfflineMapCache localData = this.layerData;
            // The key list serves as POI data and the detail list as building data for labels,
            // layers and capture features.
            owner.updatePoiLabels(this.style, (List) localData.key);
            ((GeoJsonSource) this.style.getSource("pois")).setGeoJson(this.poisJson);
            List tertiary = (List) localData.detail;
            // A null buildingsJson leaves the building layers and source as they were, yet the
            // capture features below are still rebuilt with the building list.
            if (this.buildingsJson != null) {
                owner.updateBuildingLayers(this.style, tertiary);
                ((GeoJsonSource) this.style.getSource("buildings")).setGeoJson(this.buildingsJson);
            }
            List secondary = (List) localData.key;
            this.session.setPoiCollection(owner.collectionStore.buildCaptureFeatures(secondary, tertiary));
        }
        PoiStyleRegistry.applyZoomFilters(this.style, this.map.getCameraPosition().zoom, false);
        // Collection layers are reapplied only on a ready page, using the style its map has now
        // rather than the captured one.
        if (this.session.mapReady) {
            MapUtils.applyCollectionLayers(this.session.mapLibreMap.getStyle(), this.session.satelliteMode);
        }
    }
}
