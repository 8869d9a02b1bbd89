/*
 * Main-thread timer action keyed to a generation. Kind 0 discards the Navigator's engine, cue plan
 * and road index while navVersion still matches. Any other kind cancels a route request that is
 * still current on a live navigator and reports a 30-second timeout.
 */
package app.navigation3;

public final class TimeoutTask implements Runnable {
    public final Navigator navigator;
    public final long generation;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Navigator n = navigator;
                if (generation == n.navVersion) {
                    n.routeEngine = null;
                    n.pendingPlan = null;
                    n.pendingRoadMatch = null;
                    // Unless the generation is -1, the next LocationUpdateTask sees a mismatch and
                    // rebuilds the engine instead of using a null one.
                    n.lastEmitMillis = -1L;
                }
                break;
            default:
                Navigator n2 = navigator;
                if (!n2.destroyed && generation == n2.requestId) {
                    n2.cancelRouteRequest();
                    n2.listener.onError3("Route calculation exceeded 30 seconds");
                }
            break;
        }
    }

    public TimeoutTask(Navigator navigator, long generation, int kind) {
        this.kind = kind;
        this.navigator = navigator;
        this.generation = generation;
    }
}
