/*
 * A map long-click handler that picks a POI under the press and opens it in the POI overlay. It
 * runs only when the debug overlay is on and the fragment is neither navigating nor showing a
 * collection page. It first matches the building layer's hit target against the navigation points,
 * then falls back to rendered collection dots tagged as POI. On a match it opens the POI layer,
 * gives the id to the collection page if one then exists, and moves that page's map to the POI's
 * location.
 */
package app.navigation2;

import android.graphics.PointF;

import app.map.MapReadyCallback;
import app.navigation.NavigationHelper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.internal.DualValue;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.CollectionPageView;

import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public final class PoiLongClickListener implements MapLibreMap.OnMapLongClickListener {
    public final NavigationFragment owner;

    public PoiLongClickListener(NavigationFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMapLongClick(LatLng latLng) {
        // Returning false leaves the long click unconsumed, for MapLibre's other long-click
        // listeners.
        if (owner.isNavigating || owner.collectionPage != null || owner.poiOverlay == null
                || !owner.isDebugOverlayEnabled) {
            return false;
        }

        PointF pointF = owner.mapLibreMap.getProjection().toScreenLocation(latLng);
        // 0 means nothing has been picked; each lookup below writes the id only on a match.
        long pickedPoiId = 0L;
        ZallenoLatLng pickedPoiLocation = null;
        DualValue pickedBuilding = owner.buildingLayer == null ? null : owner.buildingLayer.findHitTarget(pointF.x, pointF.y);
        // Only hits with flag false and a null first value are checked. A navigation point matches
        // when its id equals the hit's timestamp and is at least 10^18, and normalizeId then
        // derives the POI id from it.
        if (pickedBuilding != null && !pickedBuilding.flag && pickedBuilding.first == null) {
            for (ZallenoPoi point2 : owner.getNavigationPoints()) {
                if (point2.getId() == pickedBuilding.timestamp && point2.getId() >= 1_000_000_000_000_000L) {
                    pickedPoiId = NavigationHelper.normalizeId(point2.getId());
                    pickedPoiLocation = point2.getLocation();
                    break;
                }
            }
        }

        if (pickedPoiId == 0L) {
            List<Feature> poiFeatures = owner.mapLibreMap.queryRenderedFeatures(pointF, "recent-collection-dot");
            for (Feature feature : poiFeatures) {
                if (feature.hasProperty("captureKind") && "poi".equals(feature.getStringProperty("captureKind"))
                        && feature.geometry() instanceof Point poiPoint) {
                    // A dot id is used exactly as stored, with no normalizeId step.
                    pickedPoiId = feature.getNumberProperty("id").longValue();
                    pickedPoiLocation = new ZallenoLatLng(poiPoint.latitude(), poiPoint.longitude());
                    break;
                }
            }
        }
        if (pickedPoiId != 0L) {
            owner.initMapOverlay(MapLayerType.POI);
            CollectionPageView provider = owner.collectionPage;
            if (provider != null) {
                // The POI id is stored in lastEventTime, and MapReadyCallback mode 1 receives the
                // location once the page's map is ready.
                provider.lastEventTime = pickedPoiId;
                provider.mapView.getMapAsync(new MapReadyCallback(provider, pickedPoiLocation, 1));
            }
            return true;
        }
        return false;
                }
}
