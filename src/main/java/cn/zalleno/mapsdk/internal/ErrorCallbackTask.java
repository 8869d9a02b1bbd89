/*
 * Runnable that, when run, passes the stored exception to the dialog's showError; kind selects a
 * switch branch, and both branches make that same call.
 */
package cn.zalleno.mapsdk.internal;

public final class ErrorCallbackTask implements Runnable {
    public final int kind;
    public final BuildingInspectionDialog callback;
    public final Exception error;

    public ErrorCallbackTask(BuildingInspectionDialog callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.showError(error);
                break;
            default:
                callback.showError(error);
        }
    }
}
