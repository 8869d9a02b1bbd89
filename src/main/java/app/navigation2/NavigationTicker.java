/*
 * Runs on the fragment's uiHandler and, for kind 1 and the default kind, posts itself again while
 * its checks hold, so one instance forms a loop that ends when a check fails. Kind 1 replays the
 * current route one geometry point every 1.2 s, using retryCount as the index. The default kind
 * runs about every 33 ms for other travel modes and once per second for walking.
 */
package app.navigation2;

import android.os.SystemClock;

import app.map.CameraTarget;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** Repeating fragment task: kind 0 refreshes the map theme, kind 1 steps along the
 * route geometry, any other kind runs the per-frame navigation update. */
public final class NavigationTicker implements Runnable {

    public final NavigationFragment owner;
    public final int kind;
    public NavigationTicker(NavigationFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void run() {
        NavigationFragment owner = this.owner;
        switch (this.kind) {
            case 0:
                if (!owner.paused && owner.mapLibreMap != null) {
                    owner.updateMapTheme(true);
                }
                break;
            case 1: {
                // retryCount is the index of the next geometry point. When it reaches the point
                // count the replay is over, and arrival is raised once, guarded by
                // arrivalNotified. A null route ends the loop without any call.
                if (owner.currentRoute != null && owner.retryCount < owner.currentRoute.getGeometry().size()) {
                    ZallenoLatLng position = owner.currentRoute.getGeometry().get(owner.retryCount);
                    // Each replayed point gets a bearing snapped to the route and is passed to the
                    // navigator with NaN and zeros for the other arguments, so progress depends
                    // only on the position.
                    double bearing = owner.snapBearingToRoute(position, 0.0F, 0.0F, false);
                    owner.updateNavigationArrow(position, (float) bearing);
                    owner.animateToLocation(position, bearing, false);
                    ZallenoNavigationProgress progress = owner.navigator.update(position, Double.NaN, 0L, 0.0);
                    owner.updateNavigationProgress(owner.onRouteChangedListener, progress);
                    owner.retryCount++;
                    // The next point is posted only while navigating, so stopping navigation ends
                    // the replay after the current step.
                    if (owner.isNavigating) {
                        owner.uiHandler.postDelayed(this, 1200L);
                    }
                } else if (owner.currentRoute != null && !owner.arrivalNotified) {
                    owner.onArrived();
                }
                break;
            }
            default: {
                if (owner.isNavigating && !owner.paused && owner.mapLibreMap != null) {
                    if (owner.travelMode == TravelMode.WALKING) {
                        // Once more than 8 seconds have passed since the last recalculation, the
                        // navigation source is emptied and the arrow state is cleared. This
                        // happens only when arrowState.target is this exact style object.
                        if (System.currentTimeMillis() - owner.lastRecalcTime > 8000L) {
                            Style style = owner.mapLibreMap.getStyle();
                            if (style != null) {
                                GeoJsonSource source = (GeoJsonSource) style.getSourceAs("navigation");
                                if (source != null && owner.arrowState.target == style) {
                                    owner.arrowState.target = null;
                                    owner.arrowState.bearing = Float.NaN;
                                    source.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
                                }
                            }
                        }
                        owner.updateEta(SystemClock.elapsedRealtime());
                        owner.uiHandler.postDelayed(this, 1000L);
                    } else {
                        long now = SystemClock.uptimeMillis();
                        double accuracy = Double.NaN;
                        if (owner.serviceBound2 && owner.foregroundService != null) {
                            accuracy = owner.foregroundService.getLastAccuracy();
                        }
                        // The prediction uses the bound service's last accuracy, or NaN when there
                        // is no bound service. A null prediction skips the arrow and camera update
                        // for this frame.
                        CameraTarget target = owner.cameraFocusHelper.predict(accuracy, now);
                        if (target != null) {
                            ZallenoLatLng targetWgs = (ZallenoLatLng) target.target;
                            float heading = target.bearing;
                            owner.updateNavigationArrow(targetWgs, heading);
                            owner.animateToLocation(targetWgs, heading, false);
                        }
                        long currentTime = SystemClock.elapsedRealtime();
                        owner.updateEta(currentTime);
                        // lastProgress is passed to handleProgress at most once per 200 ms,
                        // roughly every seventh 33 ms frame. It is skipped while arrivalNotified3
                        // is set.
                        if (!owner.arrivalNotified3 && owner.guidanceController != null && currentTime - owner.lastGpsTime2 >= 200L) {
                            owner.lastGpsTime2 = currentTime;
                            if (owner.lastProgress != null) {
                                owner.handleProgress(owner.lastProgress);
                            }
                        }
                        owner.uiHandler.postDelayed(this, 33L);
                    }
                }
                break;
            }
        }
    }
}
