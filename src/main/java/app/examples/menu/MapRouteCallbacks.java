/*
 * Receives map-load, geocoding and route-planning results for the MainActivity and turns each into
 * status text, an error display, a route drawing or a choice dialog. Result callbacks treat any
 * error code other than 1000 as failure and show the last error stored on the geocoder or route
 * planner. On success only the first route is drawn, and its steps become routeHint.
 * Forward-geocoding matches open a dialog whose clicks go to ChoiceDialogListener kind 1, which
 * moves the camera to the picked entry.
 */
package app.examples.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.geocode.GeocodeEntry;
import app.geocode.GeocodeListener;
import app.geocode.GeocodeResponse;
import app.geocode.ReverseGeocodeResult;
import app.map.ViewCallback;
import app.maps.core.ServiceException;
import app.route2.RouteDetails;
import app.route2.RouteListener;
import app.route2.RouteResponse;
import app.route2.RouteResult;
import app.route2.RouteStep;
import app.route2.RouteStepView;
import app.route2.RouteSummary;

import cn.zalleno.examples.general.MainActivity;

import java.util.List;

public final class MapRouteCallbacks implements ViewCallback, GeocodeListener, RouteListener {
    public final MainActivity activity;

    public MapRouteCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRouteResponse(RouteResponse result, int error) {
        StringBuilder notice;
        // Failure shows the planner's stored lastError, not the code passed in.
        if (error != 1000) {
            MainActivity activity = this.activity;
            activity.showServiceError(activity.routePlanner.lastError);
        } else if (result.routes.isEmpty()) {
            String message = "没有驾车路线";
            this.activity.showStatus(message);
        } else {
            // Only the first route is used; the list was checked non-empty above.
            RouteSummary route = (RouteSummary) result.routes.get(0);
            MainActivity activity = this.activity;
            String mode = "驾车";
            MainActivity.showRoute(
                    activity,
                    route.path,
                    route.distance,
                    route.time,
                    mode
            );
            // The hint has a header with distance in metres and time in seconds, then one line per
            // step with its instruction and distance; it is stored in routeHint, not shown here.
            notice = new StringBuilder("驾车：" + route.distance + " 米 / " + route.time + " 秒\n");
            for (RouteStep step : (List<RouteStep>) route.steps) {
                notice.append(step.instruction).append(" · ").append(step.distance).append(" 米\n");
            }
            this.activity.routeHint = notice.toString();
        }
    }

    @Override
    public void onAddressResult(ReverseGeocodeResult result, int error) {
        if (error != 1000) {
            MainActivity activity = this.activity;
            activity.showServiceError(activity.geocoder.lastError);
        } else {
            // The address is read from regeocode.data, cast to String, and prefixed before
            // display.
            String address = (String) result.regeocode.data;
            address = "地址：" + address;
            this.activity.showStatus(address);
        }
    }

    @Override
    public void onCoordinatesFound(GeocodeResponse result, int error) {
        if (error != 1000) {
            MainActivity activity = this.activity;
            activity.showServiceError(activity.geocoder.lastError);
        } else {
            List<GeocodeEntry> addresses = result.results;
            if (addresses.isEmpty()) {
                String message = "未找到名称对应坐标";
                this.activity.showStatus(message);
            } else {
                // Names fill the array in the same order as addresses, so the dialog index maps
                // back to the same entry in ChoiceDialogListener.
                String[] values = new String[addresses.size()];
                for (int i = 0; i < values.length; ++i) {
                    GeocodeEntry entry = addresses.get(i);
                    values[i] = entry.name;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                String title = "正地理编码结果";
                builder = builder.setTitle(title);
                DialogInterface.OnClickListener choice = new ChoiceDialogListener(
                        this,
                        1,
                        addresses
                );
                builder.setItems(
                        values,
                        choice
                ).show();
                // show() does not block, so the count message appears while the dialog is open.
                String message = "名称转坐标：" + addresses.size() + " 个结果";
                this.activity.showStatus(message);
            }
        }
    }

    @Override
    public void dispose() {
        // Any status text other than the loading message, such as an error, is left as it is.
        String disposed = this.activity.statusView.getText().toString();
        String waiting = "正在加载地图数据…";
        // The ready hint replaces the loading text only once.
        if (disposed.equals(waiting)) {
            String message = "地图已就绪；已设演示起终点，可直接试算驾车或步行路线，也可搜索、选点修改。";
            this.activity.showStatus(message);
        }
    }

    @Override
    public void onResult(ServiceException exception) {
        MainActivity activity = this.activity;
        // Service failures reported here go straight to the activity's error display.
        activity.showServiceError(exception);
    }

    @Override
    public void onRouteResult(RouteResult result, int error) {
        StringBuilder notice;
        if (error != 1000) {
            MainActivity activity = this.activity;
            activity.showServiceError(activity.routePlanner.lastError);
        } else if (result.routes.isEmpty()) {
            String message = "没有步行路线";
            this.activity.showStatus(message);
        } else {
            // Walking results wrap the summary in RouteDetails, so the path, distance and time
            // come from route.summary.
            RouteDetails route = (RouteDetails) result.routes.get(0);
            MainActivity activity = this.activity;
            RouteSummary summary = route.summary;
            String mode = "步行";
            MainActivity.showRoute(
                    activity,
                    summary.path,
                    (float) summary.distance,
                    summary.time,
                    mode
            );
            // Distances are cast to float for both the drawing and the hint, and step data is read
            // through each RouteStepView's step field.
            notice = new StringBuilder("步行：" + (float) route.summary.distance + " 米 / " + route.summary.time + " 秒\n");
            for (RouteStepView step : (List<RouteStepView>) route.steps) {
                notice.append(step.step.instruction).append(" · ").append((float) step.step.distance).append(" 米\n");
            }
            this.activity.routeHint = notice.toString();
        }
    }
}
