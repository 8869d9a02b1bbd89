/*
 * Handles a click in one of the collection page's dialogs, with actionId fixed at construction
 * choosing the effect. Id 0 stops recording and id 1 clears every collected point, sample and flag
 * under a new random request id. Id 2 passes the clicked item index to the draw-mode handler, id 3
 * turns the outline points into a manual route for the navigation fragment, and id 4 ends
 * recording and switches the page to review. Any other id submits.
 */
package cn.zalleno.mapsdk.internal;

import android.content.DialogInterface;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final CollectionPageView owner;

    public DialogActionListener(CollectionPageView owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CollectionPageView owner = this.owner;
        switch (actionId) {
            case 0:
                // Unlike case 4, this has no null check on recordingService and changes no page
                // flags.
                owner.recordingService.stopWithMessage(owner.localize("录制已结束，已保存到手机"));
                break;
            case 1:
                owner.resetCameraOrientation();
                // The data and flags are cleared before redrawOverlays and updateControls, so both
                // of them see the empty state.
                owner.outlinePoints.clear();
                owner.fixes.clear();
                owner.samples.clear();
                owner.lastRecordedSample = null;
                owner.pickedLatLng = null;
                owner.recording = false;
                owner.review = false;
                owner.confirmed = false;
                owner.requestId = UUID.randomUUID().toString();
                owner.awaitingFix = false;
                owner.redrawOverlays();
                owner.updateControls();
                owner.scheduleRedraw();
                break;
            case 2:
                CollectionPageView.applyDrawMode(owner, which);
                break;
            case 3:
                PointPicker picker = owner.pointPicker;
                // The picker is cancelled before the point count is checked, so an outline of
                // fewer than two points still ends picking and then throws out of onClick.
                picker.cancelled = true;
                picker.finish(null);
                ArrayList<ZallenoLatLng> points = owner.outlinePoints;
                if (points.size() < 2) {
                    throw new IllegalArgumentException("至少选择两个路线点");
                }
                ArrayList<ZallenoRouteStep> steps = new ArrayList<>();
                steps.add(new ZallenoRouteStep("沿手动规划线路出发", 0, 0));
                double distance = 0;
                // Steps are one start step at index 0, one turn step for each interior point and
                // one arrival step at the last index, so n points give n steps; 3 points give 3.
                for (int index = 1; index < points.size(); index++) {
                    double segmentLength = MapUtils.haversineDistance(points.get(index - 1), points.get(index));
                    distance += segmentLength;
                    if (index + 1 < points.size()) {
                        double turnAngle = MapUtils.turnAngle(
                                points.get(index - 1),
                                points.get(index),
                                points.get(index + 1)
                        );
                        String instruction;
                        // The U-turn test runs first, so -160 becomes a U-turn, not a left turn;
                        // 40 is a right turn, and 20 goes straight.
                        if (Math.abs(turnAngle) > 150) {
                            instruction = "在规划点掉头";
                        } else if (turnAngle > 35) {
                            instruction = "在规划点右转";
                        } else if (turnAngle < -35) {
                            instruction = "在规划点左转";
                        } else {
                            instruction = "直行通过规划点";
                        }
                        steps.add(new ZallenoRouteStep(instruction, 0, index));
                    }
                }
                steps.add(new ZallenoRouteStep("到达目的地", 0, points.size() - 1));
                // Duration assumes 30 km/h, i.e. 8.33 m/s.
                ZallenoRoute route = new ZallenoRoute(points, steps, distance, Math.round(distance / 8.333333333333334));
                // Throws ClassCastException unless collectionController is a BridgeCallback.
                app.navigation2.BridgeCallback host = (app.navigation2.BridgeCallback) owner.collectionController;
                app.navigation2.NavigationFragment controller = host.owner;
                // The previous navigation state and waypoints are released before the new route
                // and the hub listener are installed.
                controller.release();
                controller.resetNavigationState();
                controller.waypoints.clear();
                app.route.NavigationHub hub = controller.navigationHub;
                controller.navigationListener = hub;
                controller.currentRoute = route;
                controller.updateRouteOptions();
                controller.currentRoadName = controller.localize("手动规划线路");
                controller.destination = null;
                controller.destination3 = null;
                controller.destinationSelected = false;
                List<ZallenoLatLng> geometry = route.getGeometry();
                // The destination is taken from the last geometry point, because the destination
                // objects above are cleared.
                controller.destinationPoint = geometry.get(geometry.size() - 1);
                controller.lastRoute2 = null;
                controller.navigator = new RouteTracker2(route, false);
                controller.clearSearchState();
                controller.updateNavigationState(false);
                controller.drawRoutePreview(route);
                controller.showInstruction(String.format(Locale.CHINA,
                        controller.localize("手动规划线路\n%.0f 米 · 约 %d 分钟"),
                        route.getDistanceMeters(),
                        Math.max(1, Math.round(route.getDurationSeconds() / 60.0))));
                controller.startButton.setText(controller.localize("开始导航"));
                controller.showStatusMessage("", false);
                // The hub is told last, after the navigator, the preview and the controls already
                // hold the new route.
                hub.onRouteReady(route);
                break;
            case 4:
                RoadRecordingService service = owner.recordingService;
                // Here recordingService may be null; the flags below are set either way.
                if (service != null) {
                    service.stopWithMessage(owner.localize("录制已结束，已保存到手机"));
                }
                owner.recording = false;
                owner.recordingStarted = false;
                owner.review = true;
                owner.resetCameraOrientation();
                owner.updateControls();
                owner.scheduleRedraw();
                owner.fitRouteBounds();
                break;
            default:
                owner.submit();
                break;
        }
    }
}
