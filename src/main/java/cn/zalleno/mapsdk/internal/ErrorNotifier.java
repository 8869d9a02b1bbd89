/*
 * A Runnable that hands its stored exception to the PoiEditDialog's showError when run, so the
 * error display can be handed off as a task.
 */
package cn.zalleno.mapsdk.internal;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final PoiEditDialog callback;
    public final Exception error;

    public ErrorNotifier(PoiEditDialog callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        // Both kind branches make the same call.
        switch (kind) {
            case 0:
                callback.showError(error);
                return;
            default:
                callback.showError(error);
                return;
        }
    }
}
