/*
 * Passes a foreground navigation service update to one of several targets chosen by kind. Kind 0
 * hands the update to a navigation fragment, and kind 1 refreshes a delivery activity only while
 * that activity is resumed. Kind 2 drives a navigation controller: it forwards new progress,
 * reports arrival once when the state changes to arrived, forwards a new location fix and finally
 * reports the service itself. Any other kind refreshes a status view.
 */
package app.navigation2;

import app.location.LocationFix;
import app.navigation3.MapEvent;
import app.navigation4.NavigationController;
import app.navigation4.NavigationStatusView;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class ServiceListener {

    public final int kind;

    public final Object target;

    public ServiceListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onServiceUpdate(NavigationForegroundService service) {
        switch (kind) {

            case 0:
                ((NavigationFragment) target).onServiceUpdate(service);
                break;
            case 1:
                DeliveryNavigationActivity activity = (DeliveryNavigationActivity) target;
                if (activity.resumed) {
                    activity.updateNavigationUi();
                    break;
                }
                break;
            case 2:
                NavigationController controller = (NavigationController) target;
                // A closed controller receives nothing. closed is read again after each listener
                // call, so no later step runs once a callback has set it.
                if (!controller.closed) {
                    MapEvent mapEvent = service.lastProgress;
                    // Progress is deduplicated by reference, so the same MapEvent object received
                    // twice is delivered only once.
                    if (mapEvent != null && mapEvent != controller.guidance) {
                        MapEvent prevProgress = controller.guidance;
                        boolean wasArrived = prevProgress != null && prevProgress.progress.hasArrived();
                        boolean isArrived = mapEvent.progress.hasArrived();
                        // Arrival fires only on the change of state. A previous value that is null
                        // or not arrived, followed by arrived, gives true. Arrived followed by
                        // arrived gives false, so repeated arrived updates do not repeat the
                        // event.
                        boolean justArrived = isArrived && !wasArrived;

                        // guidance is updated before the listener runs, so the callback already
                        // sees the new progress as the current one.
                        controller.guidance = mapEvent;
                        controller.listener.onProgressUpdated(mapEvent);

                        if (!controller.closed && justArrived) {
                            controller.listener.onEventReceived(mapEvent.event);
                        }
                    }

                    if (!controller.closed) {
                        ZallenoLocationSample locationSample =
                                service.startSample;

                        // Samples are also compared by reference, so only a new sample object
                        // produces a location fix.
                        if (locationSample != null &&
                                locationSample != controller.lastSample) {

                            controller.lastSample = locationSample;


                            // NaN or infinite speed and bearing values become null in the fix,
                            // while finite values, zero included, are passed as boxed floats.
                            controller.listener.onLocation(
                                    new LocationFix(
                                            locationSample.getLocation().getLatitude(),
                                            locationSample.getLocation().getLongitude(),
                                            locationSample.getAccuracyMeters(),
                                            Float.isInfinite(
                                                    locationSample
                                                            .getSpeedMetersPerSecond()
                                            ) || Float.isNaN(
                                                    locationSample
                                                            .getSpeedMetersPerSecond()
                                            )
                                                    ? null
                                                    : Float.valueOf(
                                                    locationSample
                                                            .getSpeedMetersPerSecond()
                                            ),
                                            Float.isInfinite(
                                                    locationSample
                                                            .getBearingDegrees()
                                            ) || Float.isNaN(
                                                    locationSample
                                                            .getBearingDegrees()
                                            )
                                                    ? null
                                                    : Float.valueOf(
                                                    locationSample
                                                            .getBearingDegrees()
                                            ),
                                            locationSample
                                                    .getRecordedAtMillis()
                                    )
                            );
                        }
                    }
                    if (!controller.closed) {
                        // onServiceAttached is called on every update that reaches this point
                        // while the controller is open, not only the first one.
                        controller.listener.onServiceAttached(service);
                        return;
                    }
                    return;
                }
                break;
            default:
                ((NavigationStatusView) target).refreshContent();
                break;
        }
    }

}
