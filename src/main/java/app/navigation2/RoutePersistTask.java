/*
 * Requests a route in the background through a LocalRecordStore built on the service client, may
 * save the result to the route cache, and then posts a RoutePlanReadyTask with every request
 * parameter to the fragment's handler. The ready task decides whether the result is still wanted
 * by comparing the request id, database and client, so this task makes no such check itself. A
 * RuntimeException from the request posts a kind-3 RouteTask carrying the error instead. An
 * interrupted thread ends the task without posting anything.
 */
package app.navigation2;

import android.content.Context;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapDataDatabase;

import app.maps.core.MapServiceClient;
import app.guidance.WeightMode;
import app.navigation.NavigationHelper;
import app.navigation4.RouteCache;

public final class RoutePersistTask implements Runnable {
  public final NavigationFragment fragment;
  public final MapServiceClient serviceClient;
  public final ZallenoLatLng origin;
  public final ZallenoLatLng destination;
  public final Float initialZoom;
  public final WeightMode weightMode;
  public final ZallenoLatLng currentLocation;
  public final Long departureTime;
  public final boolean startNavigation;
  public final boolean alternativeOnly;
  public final boolean startWhenReady;
  public final Context context;
  public final String serverBaseUrl;
  public final String datasetId;
  public final String roadName;
  public final MapDataDatabase engine;
  /**
   * Identifies this request. The ready task applies the route only while this still equals the
   * fragment's pendingRequestCount.
   */
  public final int requestId;
  public final boolean reroute;
  public final ZallenoNavigationListener listener;
  /**
   * Must come from SystemClock.elapsedRealtime, because RoutePlanReadyTask subtracts it from that
   * clock to log how long the primary route took to appear.
   */
  public final long startTime;

  public RoutePersistTask(NavigationFragment fragment, MapServiceClient serviceClient, ZallenoLatLng origin,
          ZallenoLatLng destination, Float initialZoom,
          WeightMode weightMode, ZallenoLatLng currentLocation, Long departureTime, boolean startNavigation,
          boolean alternativeOnly, boolean startWhenReady,
          Context context, String serverBaseUrl, String datasetId, String roadName, MapDataDatabase engine,
          int requestId,
          boolean reroute, ZallenoNavigationListener listener, long startTime) {
    this.fragment = fragment;
    this.serviceClient = serviceClient;
    this.origin = origin;
    this.destination = destination;
    this.initialZoom = initialZoom;
    this.weightMode = weightMode;
    this.currentLocation = currentLocation;
    this.departureTime = departureTime;
    this.startNavigation = startNavigation;
    this.alternativeOnly = alternativeOnly;
    this.startWhenReady = startWhenReady;
    this.context = context;
    this.serverBaseUrl = serverBaseUrl;
    this.datasetId = datasetId;
    this.roadName = roadName;
    this.engine = engine;
    this.requestId = requestId;
    this.reroute = reroute;
    this.listener = listener;
    this.startTime = startTime;
  }

  @Override
  public final void run() {
    NavigationFragment fragment = this.fragment;
    MapServiceClient serviceClient = this.serviceClient;
    ZallenoLatLng origin = this.origin;
    ZallenoLatLng destination = this.destination;
    Float initialZoom = this.initialZoom;
    WeightMode weightMode = this.weightMode;
    ZallenoLatLng currentLocation = this.currentLocation;
    Long departureTime = this.departureTime;
    boolean startNavigation = this.startNavigation;
    boolean alternativeOnly = this.alternativeOnly;
    boolean startWhenReady = this.startWhenReady;
    Context context = this.context;
    String serverBaseUrl = this.serverBaseUrl;
    String datasetId = this.datasetId;
    String roadName = this.roadName;
    MapDataDatabase engine = this.engine;
    int requestId = this.requestId;
    boolean reroute = this.reroute;
    ZallenoNavigationListener listener = this.listener;
    long startTime = this.startTime;
    NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
    fragment.getClass();

    ZallenoRoute route;
    try {
      LocalRecordStore recordStore = new LocalRecordStore(serviceClient);
      // The weight mode is passed by its enum name.
      route = recordStore.requestRoute(origin, destination, initialZoom, weightMode.name(), currentLocation,
          departureTime, 30000L);
      // If the thread was interrupted while the request ran, the task stops here, so the result
      // reaches neither the cache nor the handler.
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      String profile = serviceClient.publication;
      // True only for a plain preview: not starting navigation, not selecting an alternative and
      // not waiting to start. Example: startNavigation=false, alternativeOnly=false and
      // startWhenReady=true gives false, so the route is saved right here.
      boolean uploadRoute = !startNavigation && !alternativeOnly && !startWhenReady;

      // When uploadRoute is true, saving is left to the ready task, which runs it on the
      // background executor with the same arguments. A failure here is logged and swallowed, so a
      // cache error never stops the route from being delivered.
      try {
        if (!uploadRoute) {
          RouteCache.save(context, serverBaseUrl, datasetId, profile, roadName, route, true);
        }
      } catch (Exception e) {
        Log.w("RoutePlanning", "Route persistence unavailable; foreground service retains the plan", e);
      }

      // The record store is forwarded too, so the ready task can reuse it for the request in the
      // other weight mode.
      fragment.uiHandler.post(new RoutePlanReadyTask(fragment, engine, serviceClient, requestId, startNavigation,
                    reroute, origin, route, destination, listener,
                    weightMode, alternativeOnly, initialZoom, currentLocation, startTime, uploadRoute, profile,
                    startWhenReady, recordStore, departureTime));
      return;
    } catch (RuntimeException e) {
        fragment.uiHandler.post(new RouteTask(fragment, requestId, e, listener, 3));
    }
  }
}
