/*
 * Robolectric tests that put ManagedMapView instances into activities and check their lifecycle
 * calls, then MapController's markers, polylines, polygons and camera. Each view gets a
 * MapServiceClient aimed at the local test server from Services. The view() helper starts that
 * server, records the view in the static made list, lays it out full size, sets the client, then
 * calls create and resume in that order. ready() polls until the view's map field is set and only
 * then returns getMap(). tearDown destroys every recorded view, so map work from one test cannot
 * run into the next.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.camera.CameraUpdateFactory;
import app.camera.ValueFormatter;
import app.examples.menu.MapReadyHandler;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.geo2.PointAnchor;
import app.geo2.PolylineOptions2;
import app.maps.core.CachedTokenProvider;
import app.maps.core.GeoCoordSystem;
import app.maps.core.HttpTokenProvider;
import app.maps.core.MapServiceClient;
import app.navigation.NavigationHelper;
import cn.zalleno.examples.general.MainActivity;
import testsupport.Services;

/** ManagedMapView's lifecycle calls and MapController's overlays and camera. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /** The views a test made; destroyed after it, so no map work outlives the test. */
    static final List<ManagedMapView> made = new ArrayList<>();

    @After
    public void tearDown() {
        // Views that a test already destroyed are destroyed again here;
        // destroyReleasesTheMapAndRefusesLaterCalls shows that a second destroy does not throw.
        for (ManagedMapView view : made) view.destroy();
        made.clear();
    }

    /**
     * The coordinate system given here is what a saved state is checked against: createRules saves
     * under GCJ02 and restores under WGS84, and create refuses it.
     */
    static MapServiceClient client(GeoCoordSystem system) {
        String base = Services.baseUrl();
        return new MapServiceClient(base, "town", new CachedTokenProvider(
                new HttpTokenProvider(base, "test-key", "test-key", "cn.zalleno.examples.general", "", "")), "zh-CN", system);
    }

    /** A map view with a service client, shown in an activity, created and resumed. */
    static ManagedMapView view(Activity host, Bundle state) throws Exception {
        // The server is started first, so it is up before the client is attached and create runs.
        Services.start();
        ManagedMapView view = new ManagedMapView(host);
        made.add(view);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.setServiceClient(client(GeoCoordSystem.WGS84));
        // A null state creates a fresh map; a Bundle from saveState brings back the saved camera,
        // as saveStateRestoresTheCamera checks.
        view.create(state);
        view.resume();
        return view;
    }

    static MapController ready(ManagedMapView view) throws Exception {
        // The map field is filled in after create and resume, not during them, so the test waits
        // up to 10000 ms for it.
        Services.await(() -> view.map != null, 10000);
        return view.getMap();
    }

    static Activity activity() {
        // setup() runs the activity through create, start and resume, so views can be added to its
        // content frame at once.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void readyHandlerWaitsForTheMap() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.mapDataClient = client(GeoCoordSystem.WGS84);
        ManagedMapView view = view(act, null);
        // The map is not ready yet, so the handler is queued in pendingActions rather than run,
        // which the size of 1 on the next line confirms.
        view.runWhenMapReady(new MapReadyHandler(act, 0));
        assertEquals(1, view.pendingActions.size());
        MapController map = ready(view);
        // Idling the main looper runs the queued handler; after that it has handed the map to the
        // activity and the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(map, act.map);
        assertTrue(view.pendingActions.isEmpty());
        assertTrue(act.actionButtons.get(0).isEnabled());
    }

    @Test
    public void createRules() throws Exception {
        ManagedMapView view = view(activity(), null);
        // A view that has already been created refuses a second create.
        assertThrows(IllegalStateException.class, () -> view.create(null));
        // A state saved under GCJ-02 is refused by a WGS-84 map.
        ManagedMapView gcj = new ManagedMapView(activity());
        gcj.setServiceClient(client(GeoCoordSystem.GCJ02));
        Bundle state = new Bundle();
        // gcj is never created; its saved Bundle still records the GCJ-02 mode, which is enough
        // for other to reject it.
        gcj.saveState(state);
        ManagedMapView other = new ManagedMapView(activity());
        other.setServiceClient(client(GeoCoordSystem.WGS84));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> other.create(state));
        assertEquals("Saved map uses another coordinate mode", e.getMessage());
    }

    @Test
    public void saveStateRestoresTheCamera() throws Exception {
        Activity host = activity();
        ManagedMapView first = view(host, null);
        // The camera is set to 21.7, 100.1 at zoom 15. The second view must come back to the same
        // values within 1e-9 and 1e-6.
        ready(first).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng2(21.7, 100.1), 15f));
        Bundle state = new Bundle();
        first.saveState(state);
        // The first view is destroyed before the second is built in the same host, so only the
        // restored state carries the camera over.
        first.destroy();
        ManagedMapView second = view(host, state);
        PointAnchor camera = ready(second).getCameraPosition();
        assertEquals(21.7, camera.target.latitude, 1e-9);
        assertEquals(100.1, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 1e-6);
    }

    @Test
    public void pauseStopsLoadingAndResumeRestartsIt() throws Exception {
        ManagedMapView view = view(activity(), null);
        ready(view);
        assertTrue(view.tileLoader.started);
        // pause clears resumed and stops the tile loader; resume restarts it, so loading runs only
        // between resume and pause.
        view.pause();
        assertFalse(view.resumed);
        assertFalse(view.tileLoader.started);
        view.resume();
        assertTrue(view.tileLoader.started);
    }

    @Test
    public void destroyReleasesTheMapAndRefusesLaterCalls() throws Exception {
        ManagedMapView view = view(activity(), null);
        ready(view);
        view.destroy();
        // A repeated destroy is accepted. After it, map is null, the inner map view is destroyed,
        // and resume fails with "Map destroyed".
        view.destroy();
        assertNull(view.map);
        assertTrue(view.mapView.isDestroyed());
        IllegalStateException e = assertThrows(IllegalStateException.class, view::resume);
        assertEquals("Map destroyed", e.getMessage());
    }

    @Test
    public void markersAreAddedAndRemoved() throws Exception {
        MapController map = ready(view(activity(), null));
        MarkerOptions2 options = new MarkerOptions2();
        options.position = new LatLng2(21.68, 100.03);
        options.title = "A";
        MapMarker marker = map.addMarker(options);
        assertEquals(1, map.map.getMarkers().size());
        assertEquals("A", map.map.getMarkers().get(0).getTitle());
        // Removing the handle clears the entry from markersById and from the underlying map's
        // marker list alike.
        marker.remove();
        assertTrue(map.markersById.isEmpty());
        assertTrue(map.map.getMarkers().isEmpty());
        // Options without a position are refused with a NullPointerException.
        assertThrows(NullPointerException.class, () -> map.addMarker(new MarkerOptions2()));
    }

    @Test
    public void polylinesAndPolygonsNeedEnoughPoints() throws Exception {
        MapController map = ready(view(activity(), null));
        LatLng2 a = new LatLng2(21.67, 100.02), b = new LatLng2(21.68, 100.03), c = new LatLng2(21.67, 100.04);
        PolylineOptions2 line = new PolylineOptions2();
        line.addPoints(List.of(a));
        // A polyline with one point is rejected; after b is appended the two-point line is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> map.addPolyline(line));
        line.addPoints(List.of(b));
        PolylineHandle handle = map.addPolyline(line);
        assertEquals(2, map.map.getPolylines().get(0).getPoints().size());
        app.shapes.PolygonOptions area = new app.shapes.PolygonOptions(1);
        area.addPoints(List.of(a, b));
        // A polygon with two points is rejected; with c appended, three points are accepted and
        // come back in insertion order.
        assertThrows(IllegalArgumentException.class, () -> map.addPolygon(area));
        area.addPoints(List.of(c));
        PolygonHandle polygon = map.addPolygon(area);
        assertEquals(List.of(a, b, c), polygon.toPoints());
        handle.remove();
        polygon.remove();
        // Removing each handle empties both the controller's list and the underlying map's list.
        assertTrue(map.polylines.isEmpty() && map.map.getPolylines().isEmpty());
        assertTrue(map.polygons.isEmpty() && map.map.getPolygons().isEmpty());
    }

    @Test
    public void cameraMovesFitsBoundsAndRejectsBadDurations() throws Exception {
        MapController map = ready(view(activity(), null));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng2(21.6, 100.0), 14f));
        assertEquals(21.6, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 1e-6);
        // The animation is given the corners 21.60, 100.00 and 21.70, 100.10. After one second of
        // main-looper time the camera centre is their midpoint, 21.65 and 100.05, within 1e-3.
        map.animateCamera(new ValueFormatter(new NavigationHelper(new LatLng2(21.60, 100.00), 15, new LatLng2(21.70, 100.10)), 20));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(21.65, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(100.05, map.getCameraPosition().target.longitude, 1e-3);
        // A duration of 0 ms is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(new LatLng2(21.6, 100.0), 14f), 0L, null));
    }
}
