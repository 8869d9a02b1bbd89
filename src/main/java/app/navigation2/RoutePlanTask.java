/*
 * Plans a route in the background and picks the backend by travel mode. A walking trip goes
 * through a RouteService query built from the two coordinates. Every other mode asks a
 * LocalRecordStore for a route by weight mode name, with no current location or departure time.
 * Each result is posted to the fragment's handler with the request id. Any exception instead posts
 * a kind-2 RouteTask carrying the error and the travel mode.
 */
package app.navigation2;

import android.os.Handler;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;
import app.navigation.NavigationHelper;
import app.route2.RouteResult;
import app.route2.RouteService;
import offline.RouteQuery;

public final class RoutePlanTask implements Runnable {
  public final NavigationFragment fragment;
  public final TravelMode travelMode;
  public final ZallenoLatLng origin;
  public final ZallenoLatLng destination;
  public final MapServiceClient client;
  public final int requestId;
  public final Float initialZoom;
  public final String weightModeName;

  public RoutePlanTask(NavigationFragment fragment, TravelMode travelMode, ZallenoLatLng origin,
          ZallenoLatLng destination,
          MapServiceClient client,
          int requestId, Float initialZoom, String weightModeName) {
    this.fragment = fragment;
    this.travelMode = travelMode;
    this.origin = origin;
    this.destination = destination;
    this.client = client;
    this.requestId = requestId;
    this.initialZoom = initialZoom;
    this.weightModeName = weightModeName;
  }

  @Override
  public final void run() {
    TravelMode travelMode = this.travelMode;
    int requestId = this.requestId;
    Float initialZoom = this.initialZoom;
    String weightModeName = this.weightModeName;
    NavigationFragment fragment = this.fragment;
    Handler uiHandler = fragment.uiHandler;

    Exception error;
    // The labelled block lets the success path break past the error post, so that post runs only
    // when the try failed.
    attempt:
    {
      try {
        TravelMode walking = TravelMode.WALKING;
        ZallenoLatLng origin = this.origin;
        ZallenoLatLng destination = this.destination;
        MapServiceClient client = this.client;
        if (travelMode == walking) {
          // The coordinates are copied into LatLng2 values for the route query.
          RouteQuery query = new RouteQuery(3,
              new NavigationHelper(
                  new LatLng2(origin.getLatitude(), origin.getLongitude()),
                  new LatLng2(destination.getLatitude(), destination.getLongitude())));
          RouteService service = new RouteService(client);

          try {
            RouteResult result = service.fetchRoute(query);
            ZallenoRoute route = NavigationFragment.buildZallenoRoute(result);
            // A walking result goes to a kind-1 RouteTask with both the converted route and the
            // raw result, while the other path posts only a RouteGeometryTask.
            uiHandler.post(new RouteTask(fragment, requestId, route, result, 1));
          } finally {
            service.destroy();
          }
        } else {
          LocalRecordStore recordStore = new LocalRecordStore(client);
          ZallenoRoute route = recordStore.requestRoute(origin, destination, initialZoom, weightModeName,
              null, null, 30000L);
          uiHandler.post(new RouteGeometryTask(fragment, requestId, route));
        }
        break attempt;
      } catch (Exception e) {
        error = e;
      }

      uiHandler.post(new RouteTask(fragment, requestId, error, travelMode, 2));
    }

  }
}
