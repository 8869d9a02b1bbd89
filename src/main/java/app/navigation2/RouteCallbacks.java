/*
 * Receives walking-route events, applies them to NavigationFragment and passes them on to a
 * ZallenoNavigationListener. Each handler first calls isActive and drops the event if it is false,
 * which covers an older request, a replaced session, a removed view or a non-walking mode. The
 * request check depends on pendingRequestCount changing with each new request, as it does in
 * ClickActionListener. onMatched installs the route, onLocationUpdate drives the on-screen
 * guidance while navigating, onReset flags rerouting, and onStop ends navigation on arrival.
 */
package app.navigation2;

import android.os.SystemClock;

import app.guidance.RouteSummary;
import app.guidance.WeightMode;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.navigation4.NavigationListener;
import app.navigation4.WalkingNavigator;
import app.route2.RouteResult;
import app.storage.NavInstructions;

import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.internal.MapUtils;

/** Bridges {@link NavigationListener} events back into the
 * fragment, guarded by session/request identity. */
public final class RouteCallbacks implements NavigationListener {

    public final NavigationFragment navigator;
    public final WalkingNavigator routeRequest;
    public final ZallenoNavigationListener listener;
    public final boolean autoStart;

    public RouteCallbacks(NavigationFragment owner, WalkingNavigator request,
                          ZallenoNavigationListener listener, boolean autoStart) {
        this.navigator = owner;
        this.routeRequest = request;
        this.listener = listener;
        this.autoStart = autoStart;
    }

    /**
     * All four conditions must hold: the fragment still has its container view, this callback's
     * WalkingNavigator is the active session, no newer request has moved pendingRequestCount away
     * from activeRequestId, and the mode is still walking.
     */
    public final boolean isActive() {
        return navigator.containerLayout != null
                && navigator.activeSession == routeRequest
                && navigator.activeRequestId == navigator.pendingRequestCount
                && navigator.travelMode == TravelMode.WALKING;
    }

    @Override
    public final void onMatched(RouteResult result) {
        if (!isActive()) return;
        // The matched result becomes the only waypoint entry and is cached under DISTANCE. Both
        // arrival flags are cleared so route selection and guidance work again for the new route.
        navigator.currentRoute = NavigationFragment.buildZallenoRoute(result);
        navigator.cameraController = new NavigationHelper(navigator.currentRoute);
        navigator.waypoints.clear();
        navigator.waypoints.add(navigator.currentRoute);
        navigator.cacheByMode.put(WeightMode.DISTANCE, navigator.currentRoute);
        navigator.arrivalNotified3 = false;
        navigator.arrivalNotified = false;
        navigator.updateRouteOptions();
        navigator.refreshMapOverlays2();
        // The preview and route plan are drawn only before navigation starts. During navigation
        // they are skipped.
        if (!navigator.isNavigating) {
            navigator.drawRoutePreview(navigator.currentRoute);
            navigator.requestRoutePlan(false);
        }
        navigator.updateDestinationLabel();
        navigator.showStatusMessage(navigator.localize("路线已规划"), false);
        listener.onRouteReady(navigator.currentRoute);
        // isActive is checked again because the listener call above may have changed fragment
        // state. Auto-start also requires that navigation has not already begun.
        if (isActive() && autoStart && !navigator.isNavigating) {
            navigator.startWalkingNavigation();
        }
    }

    @Override
    public final void onResponse(ServiceException error) {
        if (!isActive()) return;
        navigator.arrivalNotified3 = false;
        // A null error falls back to a localized default message and code 1001. Otherwise the
        // exception's own message and statusCode are reported.
        String message = error == null ? navigator.localize("路线规划失败") : error.getMessage();
        navigator.showStatusMessage(message, false);
        if (!navigator.isNavigating) {
            // Before navigation, the failure is also shown as an instruction: the destination name
            // on one line and the message on the next. A localized default name is used when
            // currentRoadName is null.
            StringBuilder instruction = new StringBuilder();
            String name = navigator.currentRoadName;
            if (name == null) name = navigator.localize("目的地");
            instruction.append(name).append("\n").append(message);
            navigator.showInstruction(instruction.toString());
        }
        int code = error == null ? 1001 : error.statusCode;
        listener.onError(code, message);
    }

    @Override
    public final void onLocationUpdate(RouteSummary summary) {
        if (!isActive() || !navigator.isNavigating || navigator.cameraController == null
                || navigator.lastLocation == null) return;
        ZallenoNavigationProgress progress =
                navigator.cameraController.computeProgress(summary, navigator.lastLocation);
        String instruction = progress.getInstruction();
        if (navigator.instructionText != null) {
            navigator.instructionText.setText(MapUtils.getTurnArrow(instruction));
        }
        if (navigator.maneuverSubtitle != null) {
            // Distances are shown only for a valid summary that has not arrived. Otherwise the
            // subtitle gets NaN and the distance text shows a dash.
            double distanceToManeuver = summary.valid && !summary.arrived
                    ? progress.getDistanceToManeuverMeters() : Double.NaN;
            navigator.maneuverSubtitle.setText(NavInstructions.simplifyInstruction(
                    navigator.languageTag(), instruction, distanceToManeuver));
        }
        if (navigator.distanceText != null) {
            navigator.distanceText.setText(summary.valid && !summary.arrived
                    ? navigator.formatDistanceMeters(progress.getDistanceToManeuverMeters()) : "—");
        }
        navigator.updateRouteSummary(progress.getRemainingMeters(), progress.getRemainingSeconds());
        navigator.updateEta(SystemClock.elapsedRealtime());
        // Listeners receive progress only for valid summaries, through both onProgress overloads.
        // The on-screen summary and ETA above update either way.
        if (summary.valid) {
            listener.onProgress(navigator.lastLocation, progress.getRemainingMeters(), instruction);
            listener.onProgress(progress);
        }
    }

    @Override
    public final void onReset() {
        if (!isActive()) return;
        // Setting arrivalNotified3 marks rerouting. It blocks route selection in
        // ClickActionListener and guidance handling in NavigationTicker until onMatched clears it.
        navigator.arrivalNotified3 = true;
        if (navigator.maneuverSubtitle != null) {
            navigator.maneuverSubtitle.setText(navigator.localize("正在重新规划线路…"));
        }
        listener.onRerouting();
    }

    @Override
    public final void onStop() {
        if (!isActive()) return;
        // Clearing isNavigating makes NavigationTicker's navigation loops stop at their next
        // check. Any posted mapClickHandler is also removed from the handler queue.
        navigator.arrivalNotified = true;
        navigator.isNavigating = false;
        navigator.uiHandler.removeCallbacks(navigator.mapClickHandler);
        navigator.setNavigationActive(false);
        navigator.syncBackgroundState();
        StringBuilder instruction = new StringBuilder();
        String name = navigator.currentRoadName;
        if (name == null) name = navigator.localize("目的地");
        instruction.append(name).append("\n")
                .append(navigator.localize("已到达目的地，步行导航结束。"));
        navigator.showInstruction(instruction.toString());
        navigator.showStatusMessage(navigator.localize("已到达目的地，步行导航结束。"), false);
        listener.onArrival();
    }

    @Override
    public final void onDeviceError(String reason) {
        // A device error only shows a status message. It is not passed on to the listener.
        if (isActive()) {
            navigator.showStatusMessage(reason, false);
        }
    }
}
