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
                owner.refreshTiles();
                break;

            case 1:
                // Once the wall clock reaches the pending fetch's expiry, polling stops and
                // listeners get onIdle once.
                if (owner.lastResult != null
                    && System.currentTimeMillis() >= owner.lastResult.version) {
                    owner.handler.removeCallbacks(owner.resultExpiryTask);
                    if (owner.lastResult != null) {
                        owner.lastResult = null;
                        owner.listener.onIdle();
                    }
                }
                break;

            case 2:
                // Cleared first so requestDetailPrefetch can schedule again; the region is reloaded
                // only when the generation changed or detail tiles are showing.
                owner.detailPending = false;
                if (owner.loadedGeneration != owner.generation
                    || owner.hasDetailAtZoom()) {
                    owner.submitRegionLoad(false);
                }
                break;

            case 3:
                owner.nextExpiry = Long.MAX_VALUE;
                owner.refreshTiles();
                break;

            case 4:
                owner.refreshScheduled = false;
                owner.dispatchMerge();
                break;

            default:
                // Any other index reports null data only while interacting and no merge runs.
                if (!owner.scheduling && owner.interacting) {
                    owner.listener.onDataWithBounds(null, null);
                }
                break;
        }
    }
}
