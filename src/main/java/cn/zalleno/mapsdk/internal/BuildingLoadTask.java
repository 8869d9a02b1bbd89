/*
 * Runnable with two modes for BuildingInspectionDialog. Mode 0 loads the building's inspection
 * data on the worker thread and posts the outcome back to the dialog. Any other mode dismisses the
 * dialog and runs its completion callback, unless the dialog is already closed.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Handler;

import org.json.JSONObject;

import app.examples.menu.TaskRunnable;

public final class BuildingLoadTask implements Runnable {
    public final int n;
    public final BuildingInspectionDialog owner;

    public BuildingLoadTask(BuildingInspectionDialog buildingInspectionDialog, int i) {
        this.n = i;
        this.owner = buildingInspectionDialog;
    }

    @Override
    public final void run() {
        int i = this.n;
        switch (i) {
            case 0:
                {
                    // Runs off the main thread; results are posted back through the dialog's handler
                    Handler handler = owner.mainHandler;
                    String token = owner.uploadToken;
                    try {
                        // Options are fetched first, so a failure here stops the task before the
                        // inspection request is made.
                        JSONObject account = CollectionSession.fetchOptions(owner.mapsSdk, token);
                        JSONObject response = CollectionSession.request(
                                token,
                                "/buildings/" + owner.buildingId + "/inspection",
                                null,
                                false
                        );
                        // getJSONObject throws if either key is missing, which lands in the catch
                        // below just like a network failure.
                        JSONObject building = response.getJSONObject("building");
                        JSONObject inspection = response.getJSONObject("inspection");
                        // Login state is saved only after the request and both lookups have
                        // succeeded.
                        CollectionSession.saveLoginState(token);
                        handler.post(new TaskRunnable(owner, building, inspection, account, 3));
                    } catch (Exception e) {
                        // Every failure, whether from the network or from parsing, is handed back
                        // to the dialog on the main handler.
                        handler.post(new ErrorCallbackTask(owner, e, 1));
                    }
                    return;
                }
            default:
                if (!owner.closed) {
                    owner.dialog.dismiss();
                    owner.onComplete.run();
                    return;
                }
                return;
        }
    }
}
