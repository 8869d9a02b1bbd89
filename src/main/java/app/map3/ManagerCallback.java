package app.map3;

/**
 * RoadTileManager's posted callbacks, picked by kind. 0 is the deferred snapshot save that a merged
 * result schedules 1200 ms ahead (snapshotDirty marks it pending, and stopAll saves at once); 1 runs
 * 15 s after the loader starts and refreshes the tiles again.
 */
public final class ManagerCallback implements Runnable {
    public final RoadTileManager owner;
    public final int kind;

    public ManagerCallback(RoadTileManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            owner.snapshotDirty = false;
            owner.saveSnapshot();
        } else {
            owner.refreshTiles();
        }
    }
}
