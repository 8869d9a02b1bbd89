/*
 * Routes a dialog click to one of nine actions chosen by kind, which is fixed at construction
 * along with an owner and a payload whose types depend on that kind. Most branches use which, the
 * clicked index, to pick an element from the payload list or array and then act on the owner.
 * Depending on the kind, they fill the search box, move the map camera, run a command, request a
 * route, start or cancel a cache task, open a recorded track, or open an editor. Each kind must be
 * paired with the matching owner and payload types, or the casts throw ClassCastException.
 */
package app.examples.menu;

import android.content.Context;
import android.content.DialogInterface;

import app.geo2.LatLng2;
import app.geocode.GeocodeEntry;
import app.camera.CameraUpdateFactory;
import app.navigation2.CacheClearTask;
import app.navigation2.NavigationFragment;
import app.navigation4.SavedNavigationState;
import app.navigation4.TrafficExecutors;
import app.offline.ClusterLog;
import app.offline2.TaskRunnable;
import app.poi.Poi;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.PoiEditorController;
import cn.zalleno.mapsdk.internal.ViewDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; the values 0 to 7 have their own cases and any other value
     * falls to the editor branch.
     */
    public final int kind;
    public final Object owner;
    /**
     * Kind-specific data: an option array, a result list, a command array, a single Runnable, a
     * route request, a Context or an id list.
     */
    public final Object payload;

    public ChoiceDialogListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        Object owner = this.owner;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                String[] options = (String[]) payload;
                // which indexes the same array the dialog listed, so the text matches the tapped
                // option; an index outside the array throws.
                activity.searchInput.setText(options[which]);
                // The search runs after the text is set, with both flags false.
                activity.searchPoi(
                        false,
                        false
                );
                break;
            }
            case 1: {
                MapRouteCallbacks listener = (MapRouteCallbacks) owner;
                List<GeocodeEntry> entries = (List<GeocodeEntry>) payload;
                GeocodeEntry entry = entries.get(which);
                LatLng2 coordinates = entry.location;
                // A new LatLng2 is built from the entry's latitude and longitude instead of
                // passing entry.location on.
                LatLng2 point = new LatLng2(
                        coordinates.latitude,
                        coordinates.longitude
                );
                MainActivity activity = listener.activity;
                activity.setSelectedPoint(point);
                float zoom = 17.0F;
                // The camera targets activity.selectedPoint as stored by setSelectedPoint just
                // above, at zoom 17.
                activity.map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                activity.selectedPoint,
                                zoom
                        )
                );
                break;
            }
            case 2: {
                MapRouteCallbacks listener = (MapRouteCallbacks) owner;
                List<Poi> pois = (List<Poi>) payload;
                Poi poi = pois.get(which);
                MainActivity activity = listener.activity;
                // The chosen Poi is kept on the activity, and its point becomes both the selected
                // point and the destination.
                activity.selectedPoi = poi;
                LatLng2 coordinates = poi.location;
                LatLng2 point = new LatLng2(
                        coordinates.latitude,
                        coordinates.longitude
                );
                activity.setSelectedPoint(point);
                // destination is read back from selectedPoint after setSelectedPoint, so both
                // refer to what that call stored; the coordinate text is refreshed afterwards.
                activity.destination = activity.selectedPoint;
                activity.updateCoordinateText();
                float zoom = 17.0F;
                activity.map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                activity.selectedPoint,
                                zoom
                        )
                );
                break;
            }
            case 3: {
                ClusterLog log = (ClusterLog) owner;
                Runnable[] commands = (Runnable[]) payload;
                try {
                    // Only RuntimeException is caught, and its message with a fixed prefix goes to
                    // the log's messageSink, cast to Consumer; other throwables propagate.
                    commands[which].run();
                } catch (RuntimeException exception) {
                    String message = "调用失败：" + exception.getMessage();
                    Consumer consumer = (Consumer) log.messageSink;
                    consumer.accept(message);
                }
                break;
            }
            case 4: {
                NavigationExamplesActivity listener = (NavigationExamplesActivity) owner;
                Runnable command = (Runnable) payload;
                // The consent flag is set before requireLocationPermission receives the payload
                // command.
                listener.consentGiven = true;
                listener.requireLocationPermission(command);
                break;
            }
            case 5: {
                NavigationFragment fragment = (NavigationFragment) owner;
                SavedNavigationState request = (SavedNavigationState) payload;
                fragment.requestRoute(request);
                break;
            }
            case 6: {
                NavigationFragment fragment = (NavigationFragment) owner;
                Context context = (Context) payload;
                // A running task is cancelled; otherwise a new one is started.
                if (fragment.mapDownloadTask != null && !fragment.mapDownloadTask.isDone()) {
                    // cancel(true) may interrupt the running task; the click then ends without
                    // starting a new one, so a later click is needed to start it.
                    fragment.mapDownloadTask.cancel(true);
                    break;
                }
                // The new task gets the fragment, the payload Context and 0, and is handed to the
                // shared TrafficExecutors executor.
                CacheClearTask task = new CacheClearTask(
                        fragment,
                        context,
                        0
                );
                TrafficExecutors.EXECUTOR.execute(task);
                break;
            }
            case 7: {
                CollectionPageView view = (CollectionPageView) owner;
                List records = (List) payload;
                // The task is built before the check so the same instance either runs now or is
                // handed to the confirmation dialog.
                TaskRunnable task = new TaskRunnable(
                        view,
                        (ArrayList) records,
                        which,
                        5
                );
                // Without an unsaved draft the selected track opens right away.
                if (view.outlinePoints.isEmpty()) {
                    task.run();
                    break;
                }
                Context context = view.getContext();
                // Otherwise confirmation is asked first: the negative button has a null listener,
                // and the positive button passes the same task to a DialogClickHandler of kind 6.
                new ViewDialogBuilder(
                        context,
                        context
                )
                        .setTitle(view.localize("打开已录线路？"))
                        .setMessage(view.localize("打开后将替换当前编辑草稿。未保存的轨迹请先保存到手机。"))
                        .setNegativeButton(view.localize("返回保存"), null)
                        .setPositiveButton(view.localize("打开"), new DialogClickHandler(6, task))
                        .show();
                break;
            }
            default: {
                // Any kind other than 0 to 7 lands here; the clicked index picks the id whose edit
                // dialog is opened.
                PoiEditorController controller = (PoiEditorController) owner;
                List<Long> ids = (List<Long>) payload;
                Long id = ids.get(which);
                controller.showEditDialog(id);
                break;
            }
        }
    }
}
