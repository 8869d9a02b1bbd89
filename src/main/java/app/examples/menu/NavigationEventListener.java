/*
 * Receives navigation, routing, location and voice callbacks for the examples activity and turns
 * them into scenario changes and status text. Drive routes are accepted in onRouteChanged and
 * walking routes in onMatched, each only while the activity is started. Both fit the map to the
 * path and set the scenario to "drive" or "walk", which the GPS and simulation actions then
 * require. Planning errors reset the scenario to empty. onLocation keeps origin and the map in
 * step with real fixes and, while gpsMode is set, decides once whether driving can start from the
 * current position.
 */
package app.examples.menu;

import android.location.Location;

import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.CueBuilder;

import app.geo2.LatLng2;
import app.compat2.MapUtils;
import app.guidance.RouteSummary;
import app.location.LocationFix;
import app.map.ViewCallback;
import app.navigation3.ArrivalEvent;
import app.navigation3.MapEvent;
import app.navigation4.NavigationClient;
import app.navigation4.NavigationListener;
import app.navigation4.NavigationListener2;
import app.route2.RouteResult;
import app.maps.core.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NavigationEventListener
        implements NavigationListener2,
        NavigationListener, ViewCallback {
    /**
     * Only onReset reads this: 0 gives the driving off-route text, and any other value gives the
     * walking one.
     */
    public final int kind;
    public final NavigationExamplesActivity activity;

    public NavigationEventListener(NavigationExamplesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
        // A route that arrives before start, or when the scenario is neither drive-pending nor
        // navigating, is dropped without touching the map or the scenario.
        if (activity.started &&
                (activity.currentScenario.equals("drive-pending") || activity.navigating)) {
            ArrayList<LatLng2> path = new ArrayList<>();
            for (ZallenoLatLng point : route.getGeometry()) {
                path.add(new LatLng2(point.getLatitude(), point.getLongitude()));
            }
            NavigationExamplesActivity.fitRouteBounds(activity, path);
            activity.currentScenario = "drive";
            activity.showStatus(activity.navigating ? "驾车重规划完成"
                    : "驾车路线已准备；模拟使用选定起点，GPS 导航须先取得真实位置并重新规划。");
        }
    }

    @Override
    public void onError2(String code, String message) {
        activity.showStatus(code + "：" + message);
    }

    @Override
    public void onRouteStateChanged(CueBuilder state) {

    }

    @Override
    public void onTrackEvent(
            String s,
            String s1,
            int i,
            String s2,
            cn.zalleno.mapsdk.internal.LocationFix sample,
            Double aDouble,
            Map map
    ) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void onEventLogged(String s, String s1, int i, Map map) {

    }

    @Override
    public void onReset() {
        switch (kind) {
            case 0 -> activity.showStatus("偏离路线，正在重新规划…");
            default -> activity.showStatus("步行偏航，正在重新规划…");
        }
    }

    @Override
    public void onEventReceived(ArrivalEvent event) {
        // Arrival clears only navigating; simulating and the scenario keep their values.
        activity.navigating = false;
        activity.showStatus(
                "已到达目的地；停止后可继续其他示例");
    }

    @Override
    public void onError3(String message) {
        // Clearing the scenario makes the GPS and simulation actions treat nothing as planned
        // until a new route is accepted.
        activity.currentScenario = "";
        activity.showStatus(message);
    }

    @Override
    public void onLocationUpdated(
            ZallenoLocationSample sample,
            MatchResult status,
            MapEvent event
    ) {

    }

    @Override
    public void onProgressUpdated(MapEvent event) {
        activity.showStatus((activity.simulated ? "模拟导航" : "驾车 GPS") +
                " · 剩余 " + Math.round(event.progress.getRemainingMeters()) + " 米\n" +
                event.progress.getInstruction());
    }

    @Override
    public void onStop() {
        // This ends walking: simulating is the flag that action 1 set when walking GPS began, and
        // it is cleared before stopNavigation runs.
        activity.simulating = false;
        activity.stopNavigation("步行已到达目的地");
    }

    @Override
    public void onDeviceError(String message) {
        // Skipped once the activity is destroyed, so the hint view is not written after teardown.
        if (!activity.destroyed)
            activity.hintView.setText("语音：".concat(message));
    }

    @Override
    public void onLocationUpdate(RouteSummary summary) {
        // Checked in order: signalStable false gives the unstable-signal text, then offRoute
        // gives the off-route text, then mode text, then the default.
        activity.showStatus("步行 GPS · 剩余 " + Math.round(summary.remainingMeters) + " 米\n" +
                (!summary.signalStable ? "定位信号不稳定" :
                        summary.offRoute ? "已偏离路线" :
                                summary.cue != null ? summary.cue.instruction : "沿路线前行"));
    }

    @Override
    public void onResult(ServiceException error) {
        activity.showStatus(error.getMessage());
    }

    @Override
    public void onResponse(ServiceException error) {
        activity.currentScenario = "";
        // A null error still produces the generic walking-planning failure text.
        activity.showStatus(error != null ? error.getMessage() : "步行规划失败");
    }

    @Override
    public void onMatched(RouteResult result) {
        if (!activity.started) return;
        ArrayList<LatLng2> path = new ArrayList<>();
        // Only the first route of the result is drawn, and it sets the walking scenario.
        for (LatLng2 point : result.routes.get(0).summary.path) {
            path.add(new LatLng2(point.latitude, point.longitude));
        }
        NavigationExamplesActivity.fitRouteBounds(activity, path);
        activity.currentScenario = "walk";
        activity.showStatus(activity.simulating ?
                "步行重规划完成" : "步行路线已准备；取得真实定位后可开始。");
    }

    @Override
    public void onReady(String dataVersion) {
        activity.dataReady = true;
        activity.showStatus("导航数据就绪 · " + dataVersion);
        // dataReady was just set, so only a missing map keeps the buttons from receiving
        // ViewStateConsumer(3) here.
        if (activity.dataReady && activity.map != null)
            activity.buttons.forEach(new ViewStateConsumer(3));
    }

    @Override
    public void onLocation(LocationFix fix) {
        // Any fix before start, or one with a nonzero errorCode, is ignored entirely.
        if (!activity.started || fix.errorCode != 0) return;
        final Location location = NavigationExamplesActivity.toLocation(fix);
        if (activity.map != null) {
            activity.map.setActive(true);
            activity.map.onLocationChanged(location);
        }
        // While simulated is set, origin stays at the selected start instead of following the
        // device.
        if (!activity.simulated)
            activity.origin = new LatLng2(fix.latitude, fix.longitude);
        // gpsMode works once: the first fix within 50 m accuracy that isFreshAccurate accepts
        // clears it, whether or not driving starts. For example, with lastPosition at the planned
        // start, a fix 20 m away runs ReleaseIfIdleHelper through runSafely, while one 45 m away
        // stops the client's location provider and asks for a new route.
        if (activity.gpsMode &&
                NavigationExamplesActivity.isFreshAccurate(NavigationExamplesActivity.toLocation(fix), 50.0F)) {
            activity.gpsMode = false;
            if (activity.lastPosition != null &&
                    !(MapUtils.haversineDistance(
                            activity.lastPosition,
                            activity.origin
                    ) > 30.0)) {
                final ReleaseIfIdleHelper task = new ReleaseIfIdleHelper(0, this);
                activity.runSafely(task);
            } else {
                NavigationClient client = activity.navigator;
                client.checkState();
                client.locationProvider.stop();
                activity.updateRouteText();
                activity.showStatus("当前位置已改变，请重新规划驾车路线");
            }
        }
    }
}
