package tasks;

import app.navigation2.TaskRunnable;

import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.ErrorNotifier;
import cn.zalleno.mapsdk.internal.PoiEditDialog;
import cn.zalleno.mapsdk.internal.ThrottleController;

import org.json.JSONObject;

/**
 * One Runnable for several owners; kind picks the branch and the type the target must have.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 18: {
                // ThrottleController's idle tick: the throttle ends once 220 ms have passed with
                // no movement, otherwise the tick waits out the rest.
                ThrottleController throttle = (ThrottleController) target;
                throttle.requested = false;
                if (throttle.paused || !throttle.active) return;
                long quiet = throttle.clock.getAsLong() - throttle.lastTime;
                if (quiet < 220L) {
                    throttle.requested = true;
                    throttle.scheduler.accept(this, Long.valueOf(220L - quiet));
                    return;
                }
                throttle.active = false;
                throttle.activeListener.accept(Boolean.FALSE);
                return;
            }
            default: {
                // PoiEditDialog's load, on its executor: the POI and the category catalog go to
                // the dialog on the main thread (TaskRunnable kind 18), or the error does.
                PoiEditDialog dialog = (PoiEditDialog) target;
                try {
                    JSONObject poi = CollectionSession.request(dialog.apiKey, "/pois/" + dialog.poiId, null, false);
                    JSONObject catalog = CollectionSession.fetchOptions(dialog.context, dialog.apiKey);
                    dialog.mainHandler.post(new TaskRunnable(dialog, poi, catalog, 18));
                } catch (Exception error) {
                    dialog.mainHandler.post(new ErrorNotifier(dialog, error, 1));
                }
            }
        }
    }
}
