/*
 * Sets up the map once MapLibre reports it ready, unless the page was already destroyed. It stores
 * the map on the page, adjusts the UI settings and places the camera on the initial center. It
 * then adds a camera-idle dispatcher, applies a background-only inline style whose load listener
 * gets the bundled task, and adds click and long-click handlers. The constructor values are only
 * read here.
 */
package cn.zalleno.mapsdk.internal;

import app.examples.menu.TaskRunnable;
import app.navigation2.BridgeCallback;
import app.navigation2.CameraIdleDispatcher;
import app.navigation2.StyleLoadedListener;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.UiSettings;

public final class MapInitializer implements OnMapReadyCallback {

    public final CollectionPageView owner;
    public final ZallenoLatLng initialCenter;
    public final BridgeCallback controller;
    public final MapLayerType listener;
    public final String savedStyleUrl;

    public MapInitializer(CollectionPageView owner,
                   ZallenoLatLng initialCenter,
                   BridgeCallback controller,
                   MapLayerType listener,
                   String savedStyleUrl) {
        this.owner = owner;
        this.initialCenter = initialCenter;
        this.controller = controller;
        this.listener = listener;
        this.savedStyleUrl = savedStyleUrl;
    }

    @Override
    public void onMapReady(MapLibreMap map) {
        // Here the local named controller is the page; the BridgeCallback field is read later as
        // startListener.
        CollectionPageView controller = this.owner;
        if (controller.destroyed) {
            return;
        }
        controller.mapLibreMap = map;
        // It runs before logo and attribution are turned off below, so those two settings are
        // applied last.
        new app.map2.MapUiConfigurer().onMapReady(map);
        controller.mapLibreMap.getUiSettings().setLogoEnabled(false);
        controller.mapLibreMap.getUiSettings().setAttributionEnabled(false);
        UiSettings uiSettings = controller.mapLibreMap.getUiSettings();
        // Left and top margins are 16 dp and 70 dp, offset by the page's pendingSlot and
        // pendingCount values.
        uiSettings.setCompassMargins(
                controller.dp(16) + controller.pendingSlot,
                controller.dp(70) + controller.pendingCount,
                0,
                0);
        ZallenoLatLng center = this.initialCenter;
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder()
                .target(new LatLng(center.getLatitude(), center.getLongitude()));
        double baseZoom = app.compat2.CompatUtil.zoomForLatitude(center.getLatitude());
        // Zoom in by log2(4/3) over the latitude-based zoom.
        controller.mapLibreMap.setCameraPosition(
                cameraBuilder.zoom(Math.log(1.3333333333333333) / Math.log(2.0) + baseZoom).build());
        MapLibreMap idleMapRef = controller.mapLibreMap;
        // The constructor only accepts a BridgeCallback, so this cast matches the stored value.
        BridgeCallback startListener = (BridgeCallback) this.controller;
        MapLayerType loadListener = this.listener;
        String fallbackUrl = this.savedStyleUrl;

        // Bundles the page, the load listener, the saved style URL and the callback, and hands
        // them to the style listener below.
        TaskRunnable triggerSave = new TaskRunnable(controller, loadListener, fallbackUrl, startListener, 5);

        idleMapRef.addOnCameraIdleListener(new CameraIdleDispatcher(2, idleMapRef));
        // The inline style has no sources and one background layer, so the map gets a valid style
        // at once.
        Style.Builder styleBuilder = new Style.Builder()
                .fromJson(
                        "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}}]}");
        // This listener comes from the callback, while loadListener is the constructor's value
        // passed to the click handlers.
        MapLayerType styleLoader = startListener.listener;
        idleMapRef.setStyle(
                styleBuilder,
                new StyleLoadedListener(startListener, styleLoader, idleMapRef, triggerSave));

        controller.mapLibreMap.addOnMapLongClickListener(
                new MapLongClickHandler(controller, loadListener));
        controller.mapLibreMap.addOnMapClickListener(
                new MapClickHandler(controller, loadListener));
    }
}
