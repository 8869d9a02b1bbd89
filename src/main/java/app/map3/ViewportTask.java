/*
 * Runs one of several RoadTileManager actions, chosen by the index given at construction, so each
 * can be posted as a Runnable.
 */
package app.map3;

public final class ViewportTask implements Runnable {
    public final int action;
    public final RoadTileManager owner;

    public ViewportTask(RoadTileManager outer, int index) {
        action = index;
        owner = outer;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                owner.redraw();
                break;

            case 1:
                // Once the wall clock reaches the pending fetch's expiry, polling stops and
                // listeners get onIdle once.
                if (owner.pendingFetch != null
                    && System.currentTimeMillis() >= owner.pendingFetch.expiresAt) {
                    owner.handler.removeCallbacks(owner.pollRunnable);
                    if (owner.pendingFetch != null) {
                        owner.pendingFetch = null;
                        owner.listener.onIdle();
                    }
                }
                break;

            case 2:
                // Cleared first so applyViewport can schedule again; the viewport is reapplied
                // only when the generation changed or changes are waiting.
                owner.scheduled = false;
                if (owner.appliedGeneration != owner.generation
                    || owner.hasPendingChanges()) {
                    owner.applyViewport(false);
                }
                break;

            case 3:
                owner.nextDeadline = Long.MAX_VALUE;
                owner.redraw();
                break;

            case 4:
                owner.stalled = false;
                owner.resume();
                break;

            default:
                // Any other index reports null data only while interacting and not busy.
                if (!owner.busy && owner.interacting) {
                    owner.listener.onDataWithBounds(null, null);
                }
                break;
        }
    }
}
