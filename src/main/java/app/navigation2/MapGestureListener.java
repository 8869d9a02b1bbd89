/*
 * Turns a long press on the map into one of two actions: opening a building inspection dialog, or
 * choosing a destination. Outside navigation, with no collection mode and no collection page, it
 * queries the rendered building features and collection dots under the finger. It also asks the
 * building layer for a hit. The first feature carrying an id ends the press, either by opening the
 * building overlay or by opening the dialog. Any other press is projected to a coordinate and
 * passed to destinationSelected, after navigation is stopped if it is running. During collection,
 * a press only shows a status message.
 */
package app.navigation2;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.zalleno.mapsdk.api.CollectionMode;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.DualValue;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.ScopedContext;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.geojson.Feature;

public final class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final NavigationFragment owner;


    public MapGestureListener(NavigationFragment owner) {
        this.owner = owner;
    }

    // Returning true means we want to receive the rest of the gesture
    // (containing onSingleTapUp)
    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        // Stop following the user.
        owner.followingUser2 = false;
        // This check comes after followingUser2 is cleared, so following is dropped even when the
        // map isn't ready.
        if (owner.mapLibreMap == null) return;

        // If any of these conditions fails, control skips building picking and goes straight to
        // destination handling.
        if (!owner.isNavigating && owner.collectionMode == CollectionMode.NONE && owner.collectionPage == null) {
            PointF screenPoint = new PointF(e.getX(), e.getY());
            // Don't open the building dialog while another dialog is showing.
            if (owner.errorDialog != null && owner.errorDialog.isShowing()) {
                return;
            }
            // Query the building layers and collection dots in one call,
            // then put the building layer hit in front if present.
            List<Feature> features = new ArrayList<>(owner.mapLibreMap.queryRenderedFeatures(screenPoint,
                    "building-name",
                    "building-other-name",
                    "building-icon",
                    "building-point",
                    "building-fill",
                    "recent-collection-dot"));
            // A hit with flag set counts as a building; its timestamp carries the id. The id is
            // wrapped in a Feature with no geometry so the loop below treats it like a queried
            // feature.
            DualValue selectedBuilding = owner.buildingLayer == null ? null : owner.buildingLayer.findHitTarget(screenPoint.x, screenPoint.y);
            if (selectedBuilding != null && selectedBuilding.flag) {
                Feature fallback = Feature.fromGeometry(null);
                fallback.addNumberProperty("id", selectedBuilding.timestamp);
                features.add(0, fallback);
            }

            for (Feature feature : features) {
                // Features without an id are passed over. The first id-bearing feature that isn't
                // a non-building capture dot returns from the method in either branch below.
                if (feature.hasProperty("id")) {
                    if (feature.hasProperty("captureKind") && !"building".equals(feature.getStringProperty("captureKind"))) {
                        continue;
                    }
                    long queriedId = feature.getNumberProperty("id").longValue();
                    // An id below 10^18 with no captureKind opens the building overlay instead of
                    // the dialog. For example, id 42 leads to initMapOverlay(BUILDING).
                    if (queriedId < 1_000_000_000_000_000L && !feature.hasProperty("captureKind")) {
                        owner.initMapOverlay(MapLayerType.BUILDING);
                        return;
                    }

                    // Strip the id offset
                    long buildingPoiId = queriedId >= 1_000_000_000_000_000L ? queriedId - 1_000_000_000_000_000L : queriedId;
                    owner.clearSearchState();
                    ScopedContext context = new ScopedContext(owner.requireContext(), owner.languageTag());
                    // The dialog gets DeferredUiTask id 2, which shows a status message and clears
                    // the caches. Storing the dialog in errorDialog makes the isShowing check
                    // above block a second dialog.
                    owner.errorDialog = new BuildingInspectionDialog(context, owner.mapConfig.getServerBaseUrl(), buildingPoiId,
                            new DeferredUiTask(owner, 2),
                            null,
                            null).dialog;
                    return;
                }
            }
        }
        // Reached when building picking doesn't apply or no feature carried an id.
        LatLng latLng = owner.mapLibreMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY()));
        ZallenoLatLng point = new ZallenoLatLng(latLng.getLatitude(), latLng.getLongitude());

        // Block long-press during capture mode
        if (owner.collectionMode != CollectionMode.NONE) {
            owner.showStatusMessage(owner.localize("请先完成或取消当前采集，再长按选择目的地"), false);
            return;
        }

        // Leave navigation before picking a new destination.
        if (owner.isNavigating) {
            // Navigation is stopped and the UI state is updated before the new destination is set.
            owner.stopNavigation2();
            owner.updateNavigationState(false);
        }

        owner.destinationSelected(point, owner.localize("地图选点"), null, false);
    }
}
