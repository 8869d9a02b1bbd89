/*
 * Runs one button action of the background-service navigation screen, with the branch chosen by
 * the action code. Action 1 plans a route from a fresh real fix and records that fix as
 * startPoint. Action 2 then checks that the device is still within 30 m of startPoint and that the
 * controller, service, route and the client's last fix all qualify, before handing the journey to
 * the foreground service. Action 3 toggles the service's voice guidance, action 4 opens a theme
 * picker, action 0 starts location and any other code finishes the activity. Each failed
 * precondition throws IllegalStateException with its own message.
 */
package app.examples.menu;

import android.app.AlertDialog;

import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.geo2.LatLng2;
import app.compat2.MapUtils;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import app.location.LocationFix;
import app.navigation3.Navigator;
import app.navigation4.NavigationClient;
import app.navigation4.NavigationController;
import support.JourneyCallback;

public final class ServiceActionTask implements Runnable {
    public final int action;
    public final ServiceNavigationActivity activity;

    public ServiceActionTask(ServiceNavigationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> ServiceNavigationActivity.startLocation(this.activity);
            case 1 -> {
                // Planning needs a controller, serviceReady and navigationActive, no journey
                // already running, and a fix that isLocationFresh accepts.
                if (activity.navigationController == null ||
                        !activity.serviceReady || !activity.navigationActive)
                    throw new IllegalStateException("等待导航数据和后台服务就绪");
                if (activity.isNavigating())
                    throw new IllegalStateException("先结束当前旅程");
                if (!activity.isLocationFresh())
                    throw new IllegalStateException("请先取得精度 50 米内的新位置");
                // locationActive is cleared here, and action 2 refuses to run until it is true
                // again.
                activity.locationActive = false;
                // startPoint snapshots the fix the route is planned from; action 2 measures the
                // latest fix against it.
                activity.startPoint = new LatLng2(
                        activity.lastLocation.latitude,
                        activity.lastLocation.longitude);
                NavigationController controller = activity.navigationController;
                ZallenoLatLng target = new ZallenoLatLng(
                        activity.destination.latitude,
                        activity.destination.longitude);
                controller.checkActive();
                // destination and destinationLabel are stored on the controller after
                // calculateRoute is called; action 2 throws if destination is still null and
                // otherwise passes both to the journey.
                controller.client.calculateRoute(target);
                controller.destination = target;
                controller.destinationLabel = "SDK 示例目的地";
                activity.showStatus("正在从真实位置规划…");
            }
            case 2 -> {
                if (activity.navigationController == null ||
                        !activity.locationActive)
                    throw new IllegalStateException("请先定位并规划当前终点");
                if (!activity.isLocationFresh())
                    throw new IllegalStateException("定位已过期，请重新取得位置");
                // For example, a startPoint 40 m from the latest fix fails here and asks for a new
                // route, while 25 m passes; a null startPoint fails the same way.
                if (activity.startPoint == null ||
                        MapUtils.haversineDistance(
                                activity.startPoint,
                                new LatLng2(
                                        activity.lastLocation.latitude,
                                        activity.lastLocation.longitude
                                )
                        ) > 30.0)
                    throw new IllegalStateException("当前位置已改变，请重新规划");
                NavigationController controller = activity.navigationController;
                controller.checkActive();
                NavigationForegroundService service = controller.service;
                if (service == null)
                    throw new IllegalStateException("Wait for onServiceReady");
                // Only one journey may exist at a time, so an existing one must be stopped first.
                if (service.hasJourney())
                    throw new IllegalStateException("Stop the existing journey before starting another");
                NavigationClient client = controller.client;
                client.checkState();
                Navigator navigator = client.navigator;
                navigator.ensureActive();
                if (navigator.navigating)
                    throw new IllegalStateException("Stop simulation before GPS navigation");
                client.checkState();
                navigator.ensureActive();
                if (navigator.route == null || controller.destination == null)
                    throw new IllegalStateException("Calculate route first");
                client.checkState();
                LocationFix fix = client.lastLocation;
                // The client's own last fix is checked apart from the activity's: it must exist,
                // be at most 10000 ms old and have accuracy of 50 m or better. For example, a fix
                // 12 s old, or one with 60 m accuracy, is rejected.
                if (fix == null || System.currentTimeMillis() - fix.timeMs > 10000L || fix.accuracy > 50.0F)
                    throw new IllegalStateException("Fresh location within 50 metres required");
                NavigationForegroundService foregroundService = controller.service;
                foregroundService.checkMainThread();
                // The language tag from the app context is stored on the service and, when the
                // service already has a navigator, passed to its engine after
                // Navigator.assertMainThread.
                String locale = foregroundService.language = MapRouteUtils.getLanguageTag(controller.appContext);
                Navigator serviceNavigator = foregroundService.navigator;
                if (serviceNavigator != null) {
                    Navigator.assertMainThread();
                    serviceNavigator.navEngine.setLanguage(locale);
                }
                NavigationForegroundService journeyService = controller.service;
                client.checkState();
                navigator.ensureActive();
                ZallenoRoute route = navigator.route;
                ZallenoLatLng destination = controller.destination;
                String destinationName = controller.destinationLabel;
                ZallenoLatLng position = new ZallenoLatLng(fix.latitude, fix.longitude);
                // Missing bearing or speed is passed on as NaN
                float bearing = fix.hasBearing ? fix.bearing : Float.NaN;
                float speed = fix.hasSpeed ? fix.speed : Float.NaN;
                // The journey's starting sample is built from the client's last fix, not from the
                // activity's lastLocation.
                ZallenoLocationSample sample = new ZallenoLocationSample(
                        position, fix.accuracy, speed, bearing, fix.timeMs);
                client.checkState();
                String trackId = client.destinationName;
                JourneyCallback callback = new JourneyCallback(5);
                // controller.serviceUrl and controller.datasetId go in as the first two arguments
                // of both startJourney and prepareRoute, and client.destinationName goes in as the
                // last argument of prepareRoute.
                String journeyId = controller.serviceUrl;
                String userId = controller.datasetId;
                journeyService.startJourney(journeyId, userId, route, destination,
                        destinationName, sample, callback);
                journeyService.prepareRoute(journeyId, userId, route, destinationName,
                        "TIME", null, trackId);
                // After the service is asked to start, the client's location provider is stopped
                // and locationActive is cleared, so this action cannot run again until location is
                // active once more.
                controller.service.requestStart();
                client.checkState();
                client.locationProvider.stop();
                activity.locationActive = false;
                activity.showStatus("后台导航已启动；返回或锁屏后由前台服务继续。");
            }
            case 3 -> {
                NavigationController controller = activity.navigationController;
                if (controller != null)
                    controller.checkActive();
                if (controller == null || controller.service == null)
                    throw new IllegalStateException("等待后台服务连接");
                NavigationController current = activity.navigationController;
                current.checkActive();
                NavigationForegroundService service = current.service;
                // Guidance is set to the opposite of the engine's current enabled flag; the status
                // text reads that flag again after the call.
                service.setGuidanceEnabled(!service.navigator.navEngine.enabled);
                activity.showStatus(
                        service.navigator.navEngine.enabled ?
                                "后台语音已开启" : "后台语音已静音");
            }
            case 4 -> {
                // The three theme choices are handled by DialogChoiceListener(1).
                final DialogChoiceListener listener = new DialogChoiceListener(1);
                new AlertDialog.Builder(activity)
                        .setTitle("宿主主题；地图和 NavigationView 使用 auto")
                        .setItems(
                                new String[]{
                                        "跟随系统",
                                        "白天",
                                        "夜间"
                                }, listener
                        ).show();
            }
            default -> activity.finish();
        }
    }
}
