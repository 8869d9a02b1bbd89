/*
 * Adds track recording to NavigationForegroundService. startJourney runs the superclass setup
 * first, then binds a new NavigationTrackRecorder to the journey token. Location, event,
 * computed-route and stop callbacks go straight to that recorder. A route change is wrapped in a
 * NavigationTrackTask and run on the recorder's shared static executor. Until the first
 * startJourney every callback is dropped, because reporter is null.
 */
package cn.zalleno.mapsdk.internal;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.navigation3.RouteProvider;

import java.util.Map;

public final class MapNavigationService extends NavigationForegroundService {
    /**
     * Replaced on each startJourney and left set after onStopped, so later callbacks still reach
     * the last recorder.
     */
    public NavigationTrackRecorder reporter;

    @Override
    public void startJourney(String journeyToken,
            String locationToken,
            ZallenoRoute route,
            ZallenoLatLng destination,
            String destinationName,
            ZallenoLocationSample first,
            RouteProvider provider) {
        super.startJourney(
                journeyToken,
                locationToken,
                route,
                destination,
                destinationName,
                first,
                provider);
        reporter = new NavigationTrackRecorder(this, journeyToken);
    }

    @Override
    public void onLocationUpdate(ZallenoLocationSample fix, ZallenoRoute activeRoute) {
        if (reporter != null) {
            reporter.onLocation(fix, activeRoute);
        }
    }

    @Override
    public void onRouteSet(ZallenoRoute route, String source) {
        // Reading the field once keeps the null check and the task on the same recorder.
        NavigationTrackRecorder localReporter = reporter;
        if (localReporter != null) {
            // Both clocks are read now, so the task records when the route was set rather than
            // when it runs, and elapsedRealtime does not jump with wall-clock changes.
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            NavigationTrackTask task = new NavigationTrackTask(
                    localReporter,
                    source,
                    route,
                    currentTimeMillis,
                    elapsedRealtime,
                    0);
            NavigationTrackRecorder.executor.execute(task);
        }
    }

    @Override
    public void onEvent(String token,
            String type,
            int severity,
            String description,
            LocationFix fix,
            Double heading,
            Map tags) {
        if (reporter != null) {
            reporter.reportEvent(token, type, severity, description, fix, heading, tags);
        }
    }

    @Override
    public void onComputed(CueBuilder route) {
        if (reporter != null) {
            reporter.onRouteSelected(route);
        }
    }

    @Override
    public void onStopped(String reason) {
        if (reporter != null) {
            reporter.onStop(reason);
        }
    }
}
