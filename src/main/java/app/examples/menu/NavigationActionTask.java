/*
 * Runs one button action of the navigation examples screen against the activity's shared state,
 * with the branch chosen by the action code given at construction. The planning actions, 0 for
 * driving and 6 for walking, reset the run, record the start as lastPosition and set a pending
 * scenario; the listener callbacks later turn that into "drive" or "walk". The GPS actions, 1 for
 * walking and 3 for driving, go ahead only when that scenario is ready and a fresh fix lies within
 * 30 m of lastPosition. Otherwise they start the location source and ask for a new route. Actions
 * 5, 7 and 8 wrap actions 3, 1 and 2 in a new task and pass it to requireLocationPermission, so
 * the GPS steps run through that gate.
 */
package app.examples.menu;

import android.location.Location;

import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import app.geo2.LatLng2;
import app.compat2.MapUtils;
import app.navigation3.Navigator;
import app.navigation4.NavigationClient;
import app.navigation4.WalkingNavigator;

public final class NavigationActionTask implements Runnable {
    /**
     * Selects the branch in run: codes 0 to 10 each have their own step, and any other value
     * finishes the activity.
     */
    public final int action;
    public final NavigationExamplesActivity activity;

    public NavigationActionTask(NavigationExamplesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                // Stopping first clears any earlier run, and "drive-pending" is the only scenario
                // besides active navigation that lets onRouteChanged accept the new route.
                activity.stopNavigation("");
                activity.currentScenario = "drive-pending";
                // lastPosition is the point that the GPS actions and onLocation compare fresh
                // fixes against, using the 30 m limit, so planning resets it to the start being
                // planned from.
                LatLng2 origin = activity.origin;
                activity.lastPosition = origin;
                NavigationClient client = activity.navigator;
                ZallenoLatLng start = new ZallenoLatLng(
                        origin.latitude,
                        origin.longitude);
                LatLng2 destination = activity.destination;
                ZallenoLatLng end = new ZallenoLatLng(
                        destination.latitude,
                        destination.longitude);
                // checkState runs before reading ready; setDestination is never reached until
                // onReady has marked the client ready.
                client.checkState();
                if (!client.ready)
                    throw new IllegalStateException("Wait for onReady before calculating");
                // No route comes back from this call; onRouteChanged is where a drive route is
                // accepted and the scenario becomes "drive".
                client.navigator.setDestination(start, end, null);
                activity.showStatus("正在规划驾车路线…");
            }
            case 1 -> {
                String status;
                // Walking GPS needs a route accepted by onMatched (scenario "walk"); any other
                // scenario only starts the location source and shows the how-to hint.
                if (activity.currentScenario.equals("walk")) {
                    Location location = (Location) activity.locationSource.location;
                    // Walking uses a stricter 35 m accuracy limit than the 50 m limit used for
                    // driving.
                    if (location != null &&
                            NavigationExamplesActivity.isFreshAccurate(location, 35.0F)) {
                        LatLng2 lastPosition = activity.lastPosition;
                        // A fix more than 30 m from lastPosition means the device is no longer at
                        // the planned start. For example, a fix 25 m away continues here, while
                        // one 31 m away shows the re-plan message.
                        if (lastPosition != null &&
                                !(MapUtils.haversineDistance(
                                        lastPosition,
                                        new LatLng2(
                                                ((Location) activity.locationSource.location).getLatitude(),
                                                ((Location) activity.locationSource.location).getLongitude()
                                        )
                                ) > 30.0)) {
                            // Stop driving navigation before handing the location over to walking
                            NavigationClient client = activity.navigator;
                            client.checkState();
                            client.routeVersion += 1L;
                            // Passing null to Handler.removeCallbacksAndMessages drops every
                            // pending callback and message on the client's handler, so queued
                            // driving work cannot run after the switch to walking.
                            client.handler.removeCallbacksAndMessages(null);
                            client.navigator.stopNavigation();
                            client.locationProvider.stop();
                            // Clearing gpsMode keeps onLocation from starting drive navigation
                            // while walking runs.
                            activity.gpsMode = false;
                            // simulating is set once walking has started; actions 4, 5 and 7
                            // refuse to run while it is true, and the listener's onStop clears it.
                            activity.walkingNavi.startNavigation(true);
                            activity.simulating = true;
                            activity.startLocationSource();
                            // The fix already checked above is handed to walkingNavi straight away
                            // instead of waiting for the next update from the location source.
                            activity.walkingNavi.onLocationChanged(
                                    (Location) activity.locationSource.location);
                            status = "步行 GPS 已开始；位置由 LocationSource 传入 WalkingNavi。";
                        } else {
                            status = "起点与当前位置不同，请重新规划步行路线";
                        }
                    } else {
                        activity.startLocationSource();
                        status = "取得真实位置后点击“规划步行”，再点“步行 GPS”。";
                    }
                } else {
                    activity.startLocationSource();
                    status = "取得真实位置后点击“规划步行”，再点“步行 GPS”。";
                }
                activity.showStatus(status);
            }
            case 2 -> activity.startLocationSource();
            case 3 -> {
                String status;
                if (activity.currentScenario.equals("drive")) {
                    Location location = (Location) activity.locationSource.location;
                    // Driving accepts fixes up to 50 m accuracy, the same limit that onLocation
                    // applies before it decides whether navigation can begin.
                    if (location != null &&
                            NavigationExamplesActivity.isFreshAccurate(location, 50.0F)) {
                        LatLng2 lastPosition = activity.lastPosition;
                        if (lastPosition != null &&
                                !(MapUtils.haversineDistance(
                                        lastPosition,
                                        new LatLng2(
                                                ((Location) activity.locationSource.location).getLatitude(),
                                                ((Location) activity.locationSource.location).getLongitude()
                                        )
                                ) > 30.0)) {
                            // The activity's own source is released before live location is
                            // requested. With gpsMode set, onLocation starts navigation on the
                            // next fix that passes the 50 check.
                            activity.releaseLocationSource();
                            // With simulated false, onLocation again moves origin to each real
                            // fix.
                            activity.simulated = false;
                            activity.gpsMode = true;
                            activity.navigator.useLiveLocation();
                            status = "等待 NavigationClient 的新定位，定位有效后自动开始。";
                        } else {
                            status = "起点与当前位置不同，请重新规划驾车路线";
                        }
                    } else {
                        activity.startLocationSource();
                        status = "正在获取真实起点；定位成功后点击“规划驾车”，再点“驾车 GPS”。";
                    }
                } else {
                    activity.startLocationSource();
                    status = "正在获取真实起点；定位成功后点击“规划驾车”，再点“驾车 GPS”。";
                }
                activity.showStatus(status);
            }
            case 4 -> {
                // Simulation needs a drive route already accepted by onRouteChanged and no walking
                // or driving in progress.
                if (!activity.currentScenario.equals("drive"))
                    throw new IllegalStateException("请先规划驾车路线");
                if (activity.navigating || activity.simulating)
                    throw new IllegalStateException("先停止当前导航");
                activity.gpsMode = false;
                activity.releaseLocationSource();
                // Setting simulated stops onLocation from moving origin away from the selected
                // start.
                activity.simulated = true;
                NavigationClient client = activity.navigator;
                client.checkState();
                Navigator navigator = client.navigator;
                navigator.ensureActive();
                // The navigator's own navigating flag is checked apart from the activity's flags;
                // speedKmh is written directly only after that check passes, and then
                // setNavigationMode is called.
                if (navigator.navigating)
                    throw new IllegalStateException("Stop before changing simulation speed");
                client.speedKmh = 40;
                activity.navigator.setNavigationMode(2);
                // Marking the activity as navigating keeps onRouteChanged accepting re-planned
                // routes and makes actions 4, 5 and 7 throw until navigation stops.
                activity.navigating = true;
                activity.showStatus(
                        "模拟导航 · 40 km/h；模拟位置不作为真实定位或业务轨迹。");
            }
            case 5 -> {
                if (activity.navigating || activity.simulating)
                    throw new IllegalStateException("先停止当前导航");
                // This only hands action 3 to requireLocationPermission; the fresh-fix and
                // distance checks happen later, when action 3 itself runs.
                activity.requireLocationPermission(new NavigationActionTask(activity, 3));
            }
            case 6 -> {
                activity.stopNavigation("");
                // Unlike the driving case, onMatched does not look for "walk-pending"; it accepts
                // a walking route whenever the activity is started.
                activity.currentScenario = "walk-pending";
                LatLng2 origin = activity.origin;
                activity.lastPosition = origin;
                WalkingNavigator walkingNavi = activity.walkingNavi;
                LatLng2 start = new LatLng2(origin.latitude, origin.longitude);
                LatLng2 destination = activity.destination;
                walkingNavi.planRoute(start,
                        new LatLng2(destination.latitude, destination.longitude));
                activity.showStatus("正在规划步行路线…");
            }
            case 7 -> {
                if (activity.navigating || activity.simulating)
                    throw new IllegalStateException("先停止当前导航");
                activity.requireLocationPermission(new NavigationActionTask(activity, 1));
            }
            case 8 -> activity.requireLocationPermission(new NavigationActionTask(activity, 2));
            case 9 -> {
                // The old mute flag becomes the engine's enabled value. For example, unmuted
                // (false) becomes muted (true); if the engine is enabled, setEnabled(false, true)
                // turns it off, and nothing is called when it already matches.
                boolean before = activity.voiceMuted;
                activity.voiceMuted = !before;
                NavigationClient client = activity.navigator;
                client.checkState();
                Navigator navigator = client.navigator;
                navigator.ensureActive();
                if (navigator.navEngine.enabled != before) {
                    navigator.navEngine.setEnabled(before, true);
                }
                // Walking guidance follows the new flag too, so one press mutes or unmutes both
                // driving and walking voice.
                activity.walkingNavi.setGuidanceEnabled(!activity.voiceMuted);
                activity.hintView.setText(
                        activity.voiceMuted ? "语音已静音" : "语音已开启");
            }
            case 10 -> activity.stopNavigation("导航、定位和待处理规划已停止");
            default -> activity.finish();
        }
    }
}
