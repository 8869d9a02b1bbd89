/*
 * Runs on the owner's handler in one of two modes chosen by kind: 0 refreshes tiles and reposts
 * itself while the owner is enabled and open; any other value waits until 1200 ms have passed
 * since viewportTime, then clears the interacting flag and refreshes once.
 */
package app.map3;

import android.os.SystemClock;

public final class MapTickTask implements Runnable {
    public final int kind;
    public final RoadTileManager owner;

    public MapTickTask(RoadTileManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (this.owner.enabled && !this.owner.closed) {
                    this.owner.refreshTiles();
                    // Reposts itself every 15 s. The chain stops once auto refresh is off or the
                    // owner is closed.
                    this.owner.handler.postDelayed(this, 15000L);
                    return;
                }

                return;
            default:
                long now = SystemClock.elapsedRealtime();
                long sinceGesture = now - this.owner.viewportTime;

                // Example: a gesture 500 ms ago reposts this task for 700 ms later, so the refresh
                // happens only after a quiet pause.
                if (sinceGesture < 1200L) {
                    this.owner.handler.postDelayed(this, 1200L - sinceGesture);
                    return;
                }

                this.owner.interacting = false;
                this.owner.refreshTiles();
        }
    }
}
