/*
 * Runs one of three deferred actions on a ManagedMapView, chosen by mode. Mode 0 clears the
 * gesture-moving state, mode 1 updates the viewport unless the view is destroyed, and any other
 * value reloads the pending data.
 */
package app.map;

import org.json.JSONObject;

public final class MapAction implements Runnable {
    public final int mode;
    public final ManagedMapView owner;

    public MapAction(ManagedMapView view, int actionType) {
        this.mode = actionType;
        this.owner = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.setGestureMoving(false);
                return;
            case 1:
                ManagedMapView localMap = this.owner;
                boolean destroyed = localMap.destroyed;
                if (!destroyed) {
                    localMap.updateViewport();
                }
                return;
            default:
                ManagedMapView pending = this.owner;
                JSONObject data = pending.pendingData;
                // The reload needs both non-null pending data and a resumed view; otherwise
                // nothing happens.
                if (data != null && pending.resumed) {
                    pending.loadData(data, false);
                }
                return;
        }
    }
}
