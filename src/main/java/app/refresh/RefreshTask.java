package app.refresh;

import android.location.Location;
import android.os.SystemClock;

import app.camera.ValueFormatter;
import app.geo2.LatLng2;
import app.geo2.PointAnchor;
import app.location.LocationClient;
import app.map.CameraTarget;
import app.map.MapController;
import app.map3.ViewportLoader;
import app.navigation3.Navigator;
import app.navigation4.NavigationStatusView;
import app.navigation4.WalkingNavigator;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.HeadingState;
import cn.zalleno.mapsdk.internal.LabelState;

import java.util.ArrayList;

/**
 * Posted and repeating tasks, picked by kind. Kind 2 is one animation frame of the delivery page.
 * Kind 3 lets the location client drain the fixes its relays queued (LocationClient.timeoutCallback).
 * Kind 5 recentres a tracking map on its last location, or leaves the recentring to the next fix.
 * Kind 6 refreshes the navigator's state each second while it navigates, so a fix that stops
 * arriving ages into the unstable-signal state. Kind 7 refreshes a NavigationStatusView each
 * second while it is attached. Kind 8 checks the walking navigator's signal each second while it
 * guides. Kind 13 runs 15 s after a viewport loader starts and loads again if nothing has arrived.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                runFrame((DeliveryNavigationActivity) target);
                break;
            case 3: {
                // Each queued fix posts this task again once the queue has been drained.
                LocationClient client = (LocationClient) target;
                ArrayList<Runnable> tasks;
                synchronized (client.lock) {
                    client.started = false;
                    tasks = new ArrayList<>(client.pendingQueue);
                    client.pendingQueue.clear();
                }
                for (Runnable task : tasks) task.run();
                break;
            }
            case 5: {
                MapController map = (MapController) target;
                if (map.destroyed || !map.tracking || !map.active) {
                    return;
                }
                Location location = map.lastLocation;
                if (location == null) {
                    map.recenterPending = true;
                    return;
                }
                map.cameraFollowing = true;
                map.recenterPending = false;
                ValueFormatter request = new ValueFormatter(null, null);
                request.target = map.toLatLng(location);
                map.moveCamera(request);
                break;
            }
            case 6: {
                Navigator navigator = (Navigator) target;
                if (navigator.destroyed || !navigator.navigating) {
                    return;
                }
                navigator.dispatchStateUpdate();
                navigator.mainHandler.postDelayed(this, 1000L);
                break;
            }
            case 7: {
                NavigationStatusView view = (NavigationStatusView) target;
                view.refreshContent();
                if (view.isAttachedToWindow()) {
                    view.postDelayed(this, 1000L);
                }
                break;
            }
            case 8: {
                WalkingNavigator navigator = (WalkingNavigator) target;
                if (navigator.closed || !navigator.active) {
                    return;
                }
                navigator.checkSignalStability(System.currentTimeMillis());
                navigator.mainHandler.postDelayed(this, 1000L);
                break;
            }
            case 13: {
                ViewportLoader loader = (ViewportLoader) target;
                if (loader.started && !loader.closed && loader.regionLoader == null && loader.loadedBounds == null
                        && loader.currentBounds != null && !loader.hasPendingWork()) {
                    loader.scheduleLoad(0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The route tracker's predicted position gets a route-snapped, smoothed heading and becomes the
     * location marker; the camera follows it unless a touch, a manual zoom or the overview holds
     * it, and frames go on while the latest fix is under 3 s old.
     */
    public final void runFrame(DeliveryNavigationActivity activity) {
        MapController map = activity.map;
        if (activity.destroyed || !activity.resumed || map == null) return;
        long now = SystemClock.uptimeMillis();
        CameraTarget predicted = activity.routeTracker.predict(activity.compassHeading, now);
        if (predicted == null) return;
        ZallenoLatLng position = (ZallenoLatLng) predicted.target;
        ZallenoRoute route = activity.routeTracker.route;
        double bearing = activity.trackApplier.smoothBearing(route == null ? null : route.getGeometry(),
                position, predicted.bearing, now);
        HeadingState state = activity.motionSampler.update(bearing, position.getLongitude(), position.getLatitude(), now);
        activity.markerPosition = new LatLng2(state.thirdValue, state.secondValue);
        activity.compassHeading = state.heading;
        LabelState lock = activity.cameraLock;
        // Following resumes once no touch, zoom hold or overview keeps the camera, from the zoom
        // the user left it at when a baseline is due.
        if (!activity.followCamera && !lock.visible && !lock.loaded && now >= lock.lastUsedMillis) {
            if (activity.zoomBaselineNeeded) {
                activity.zoomLevel = map.getCameraPosition().zoom;
                activity.zoomBaselineNeeded = false;
            }
            activity.followCamera = true;
            activity.infoPanel.updateFollowMode(true);
        }
        if (activity.followCamera) {
            // North up after the compass toggle, otherwise heading up.
            PointAnchor camera = new PointAnchor(activity.markerPosition, (float) activity.zoomLevel,
                    map.getCameraPosition().tilt, activity.recenterRequested ? 0.0F : (float) state.heading);
            activity.pendingCamera = camera;
            map.moveCamera(new ValueFormatter(camera, null));
        }
        DeliveryNavigationActivity.updateMarkerPosition(activity);
        if (now - activity.lastUpdateMillis < 3000L && activity.mapContainer != null) {
            activity.mapContainer.postOnAnimation(this);
        }
    }
}
