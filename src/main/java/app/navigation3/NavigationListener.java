/*
 * Callback surface through which navigation reports route changes, cue plans, errors, progress,
 * location updates with their road match, arrival events and analytics to its host. RouteApplyTask
 * calls onRouteChanged after applying a route. ErrorTask and TimeoutTask report through onError3
 * with a readable message.
 */
package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.MatchResult;

import java.util.Map;

public interface NavigationListener {
    void onRouteChanged(ZallenoRoute route);

    void onRouteStateChanged(CueBuilder plan);

    void onError3(String message);

    void onProgressUpdated(MapEvent update);

    void onLocationUpdated(ZallenoLocationSample sample, MatchResult match, MapEvent status);

    void onEventReceived(ArrivalEvent event);

    void onDeviceError(String reason);

    void onEventLogged(String category, String action, int value, Map<String, Object> data);

    void onTrackEvent(String action, String label, int value, String name, LocationFix fix,
                      Double previous, Map<String, Object> detail);

    void onReset();
}
