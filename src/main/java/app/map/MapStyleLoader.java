/*
 * Completes map start-up once the style has loaded. It builds the MapController, applies the
 * client's coordinate and language settings, and registers camera listeners. It then sets a
 * default camera when there is no saved state, starts the tile loader, and runs the actions that
 * were queued before the map existed.
 */
package app.map;

import android.os.Bundle;

import app.examples.menu.MapReadyHandler;
import app.geo2.LatLng2;
import app.camera.CameraUpdateFactory;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.maps.core.MapServiceClient;
import app.navigation2.CameraIdleDispatcher;
import app.navigation2.CameraMoveStartListener;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.util.ArrayList;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class MapStyleLoader implements Style.OnStyleLoaded {
    public final ManagedMapView mapHost;
    public final MapLibreMap map;
    public final Bundle savedState;

    public MapStyleLoader(ManagedMapView mapHost, MapLibreMap map, Bundle savedState) {
        this.mapHost = mapHost;
        this.map = map;
        this.savedState = savedState;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        ManagedMapView host = mapHost;
        if (host.destroyed) return;
        MapLibreMap mapLibreMap = map;
        host.mapLibreMap = mapLibreMap;
        // Everything below uses this controller, so it must be assigned before the listeners are
        // added and the queued actions run.
        host.map = new MapController(
                mapLibreMap,
                host.mapView,
                host,
                host.copyrightView
        );
        if (host.serviceClient != null) {
            host.map.setCoordinateMode(host.serviceClient.coordinates);
            host.map.checkMainThread();
            host.map.controls.setLanguage2(host.serviceClient.language);
        }
        host.map.setTracking(host.resumed);
        mapLibreMap.addOnCameraMoveStartedListener(new CameraMoveStartListener(1, host));
        mapLibreMap.addOnCameraMoveListener(new CameraMoveListener(0, host));
        mapLibreMap.addOnCameraIdleListener(new CameraIdleDispatcher(3, host));
        if (savedState == null) {
            // No saved state: start at the default center, converted to the client's coordinate system.
            MapServiceClient client = host.serviceClient;
            // Without a client, a WGS84 store converts the fixed default coordinate; with a
            // client, the client's coordinate system does. The camera then moves there at zoom 15.
            GeoPoint target = (client == null ? new LocalRecordStore(GeoCoordSystem.WGS84) : client.coordinates)
                    .toGeoPoint(21.67623, 100.02228);
            host.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng2(target.latitude, target.longitude), 15.0F));
        }
        host.initTileLoader();
        // The queue is copied and cleared before running, so iteration stays stable. If the host
        // is destroyed partway through, the remaining actions are dropped because the queue was
        // already emptied.
        ArrayList<MapReadyHandler> pending = new ArrayList<>(host.pendingActions);
        host.pendingActions.clear();
        for (MapReadyHandler action : pending) {
            if (host.destroyed) return;
            action.onMapReady(host.map);
        }
    }
}
