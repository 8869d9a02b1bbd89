/*
 * Applies a freshly planned route on the fragment's handler, but only while the result is still
 * wanted. The fragment must be attached with its container, on the same database and client, and
 * with a matching request id, and a navigation start also needs navigation still on. A reroute
 * whose origin lies more than 30.0 by haversine distance from the last fix, and whose route
 * isOffRoute reports as missing that fix, is replanned from the fix. Otherwise the task either
 * switches the foreground service to an alternative path, or replaces the route state, guidance
 * and overlays and then schedules persistence and, for idle previews, a request in the other
 * weight mode.
 */
package app.navigation2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.GeoMath;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import app.guidance.WeightMode;
import app.maps.core.MapServiceClient;
import app.navigation.NavigationHelper;

public final class RoutePlanReadyTask implements Runnable {
  public final NavigationFragment fragment;
  public final MapDataDatabase engine;
  public final MapServiceClient serviceClient;
  public final int requestId;
  public final boolean startNavigation;
  public final boolean reroute;
  public final ZallenoLatLng origin;
  public final ZallenoRoute route;
  public final ZallenoLatLng destination;
  public final ZallenoNavigationListener listener;
  public final WeightMode weightMode;
  public final boolean alternativeOnly;
  public final Float initialZoom;
  public final ZallenoLatLng currentLocation;
  public final long startTime;
  public final boolean uploadRoute;
  public final String profile;
  public final boolean startWhenReady;
  public final LocalRecordStore recordStore;
  public final Long departureTime;

  public RoutePlanReadyTask(NavigationFragment fragment, MapDataDatabase engine, MapServiceClient serviceClient,
          int requestId, boolean startNavigation, boolean reroute,
          ZallenoLatLng origin, ZallenoRoute route, ZallenoLatLng destination, ZallenoNavigationListener listener,
          WeightMode weightMode,
          boolean alternativeOnly, Float initialZoom, ZallenoLatLng currentLocation, long startTime,
          boolean uploadRoute, String profile,
          boolean startWhenReady,
          LocalRecordStore recordStore, Long departureTime) {
    this.fragment = fragment;
    this.engine = engine;
    this.serviceClient = serviceClient;
    this.requestId = requestId;
    this.startNavigation = startNavigation;
    this.reroute = reroute;
    this.origin = origin;
    this.route = route;
    this.destination = destination;
    this.listener = listener;
    this.weightMode = weightMode;
    this.alternativeOnly = alternativeOnly;
    this.initialZoom = initialZoom;
    this.currentLocation = currentLocation;
    this.startTime = startTime;
    this.uploadRoute = uploadRoute;
    this.profile = profile;
    this.startWhenReady = startWhenReady;
    this.recordStore = recordStore;
    this.departureTime = departureTime;
  }

  @Override
  public final void run() {
    NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
    // Any failed check drops the result silently. Example: if requestId is 4 but
    // pendingRequestCount is already 5, nothing is applied.
    if (this.fragment.isAdded() && this.fragment.containerLayout != null
        && this.fragment.mapDatabase == this.engine
        && this.fragment.mapController == this.serviceClient
        && this.requestId == this.fragment.pendingRequestCount && (!this.startNavigation
        || this.fragment.isNavigating)) {
      // Replan from the latest fix when it has drifted away from the requested origin.
      if (this.reroute && this.fragment.lastSample != null
          && GeoMath.haversineDistance(this.origin, this.fragment.lastSample.getLocation()) > (double) 30.0F
          && MapRouteUtils.isOffRoute(this.route.getGeometry(), this.fragment.lastSample.getLocation())) {
        // The result is discarded without touching any route state, and planRoute starts a new
        // plan from the fix.
        this.fragment.planRoute(this.fragment.lastSample.getLocation(), this.destination, this.listener);
      } else {
        this.fragment.sortMode = this.weightMode;
        if (this.alternativeOnly) {
          // Selecting an alternative only swaps the path in the foreground service and notifies
          // the listener. The mode cache, tracker and overlays stay as they were.
          this.fragment.foregroundService.selectPath(this.route, this.weightMode.name());
          this.listener.onRouteReady(this.route);
        } else {
          // The mode cache and the waypoint list are reset to hold only this route.
          this.fragment.cacheByMode.clear();
          this.fragment.cacheByMode.put(this.weightMode, this.route);
          this.fragment.waypoints.clear();
          this.fragment.waypoints.add(this.route);
          this.fragment.navigationListener = this.listener;
          this.fragment.currentRoute = this.route;
          this.fragment.updateRouteOptions();
          this.fragment.arrivalNotified3 = false;
          // A reroute resets the location manager's trigger state to now. The fixed voice prompt
          // plays only when pending changes from false to true, so repeated reroutes do not repeat
          // it.
          if (this.reroute) {
            long now = SystemClock.elapsedRealtime();
            this.fragment.deviceLocationManager.lastTriggerTime = now;
            this.fragment.deviceLocationManager.activeStartTime = -1L;
            this.fragment.deviceLocationManager.count = 0;
            if (!this.fragment.deviceLocationManager.pending) {
              this.fragment.deviceLocationManager.pending = true;
              if (this.fragment.guidanceController != null) {
                VoiceGuidance guidance = this.fragment.guidanceController;
                guidance.cueArmed = false;
                guidance.announcing = true;
                guidance.announce("\u7ebf\u8def\u5df2\u4fee\u6539");
              }
            }
          }

          // A new tracker is built for each route, so no progress carries over from the previous
          // one.
          this.fragment.navigator = new RouteTracker2(this.route, this.startNavigation);
          if (this.fragment.guidanceController != null) {
            this.fragment.guidanceController.resetForNewRoute();
          }

          this.fragment.destinationPoint = this.destination;
          this.fragment.destination3 = this.origin;
          this.fragment.initialZoom = this.initialZoom;
          this.fragment.currentLocation = this.currentLocation;
          this.fragment.destination = null;
          this.fragment.isNavigating = this.startNavigation;
          this.fragment.arrivalNotified = false;
          this.fragment.refreshMapOverlays2();
          // A preview draws the route at once, while a navigation start switches into navigation
          // mode further down.
          if (!this.startNavigation) {
            this.fragment.drawRoutePreview(this.route);
          }

          this.fragment.updateDestinationLabel();
          if (this.fragment.startButton != null) {
            this.fragment.startButton.setText(this.fragment.localize("\u5f00\u59cb\u5bfc\u822a"));
          }

          if (this.startNavigation) {
            this.fragment.setNavigationMode(true);
          }

          this.fragment.showStatusMessage(this.fragment.localize("\u8def\u7ebf\u5df2\u89c4\u5212"), false);
          // Logs the elapsed milliseconds since startTime on the elapsedRealtime clock.
          Log.i("RoutePlanning",
              "primary-visible-ms=" + (SystemClock.elapsedRealtime() - this.startTime));
          this.listener.onRouteReady(this.route);
          // Checked again after the listener callback, so the persistence and follow-up steps run
          // only if the count is still unchanged.
          if (this.requestId == this.fragment.pendingRequestCount) {
            // True defers persistence to the background executor, with the same arguments
            // RoutePersistTask passes to RouteCache.save. False calls loadRoute directly.
            if (this.uploadRoute) {
              Context appContext = this.fragment.requireContext().getApplicationContext();
              String serverBaseUrl = this.fragment.mapConfig.getServerBaseUrl();
              String datasetId = this.fragment.getDatasetId();
              String roadName = this.fragment.currentRoadName;
              RouteTaskRunnable uploadTask = new RouteTaskRunnable(this.fragment, appContext, serverBaseUrl,
                  datasetId, this.profile, roadName, this.route, 0);
              this.fragment.backgroundExecutor.execute(uploadTask);
            } else {
              this.fragment.loadRoute(this.route, true);
            }

            if (this.startWhenReady) {
              this.fragment.startRouteWhenReady();
            } else if (!this.startNavigation && !this.fragment.isNavigating && !this.fragment.serviceBound2
                && !this.fragment.guidanceActive
                && !this.fragment.arrivalNotified2) {
              this.fragment.requestRoutePlan(false);
              WeightMode alternateMode =
                  this.weightMode == WeightMode.TIME ? WeightMode.DISTANCE : WeightMode.TIME;
              RouteRequestTask requestTask =
                  new RouteRequestTask(this.fragment, this.recordStore, this.origin, this.destination,
                      this.initialZoom, alternateMode, this.currentLocation,
                      this.departureTime, this.requestId,
                      this.weightMode);
              this.fragment.routeTask = this.fragment.geocodeExecutor.submit(requestTask);
            }
          }
        }
      }
    }

  }
}
