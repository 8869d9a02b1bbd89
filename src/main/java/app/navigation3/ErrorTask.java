/*
 * Posted to the navigator's main handler to report a background failure, acting only while that
 * failure still belongs to the current work. Kind 0 covers loading the road-matching index. Any
 * other kind covers per-sample navigation processing. Each kind compares its stored generation
 * with a navigator counter, so stale errors are dropped.
 */
package app.navigation3;

import android.util.Log;

import java.util.Objects;

public final class ErrorTask implements Runnable {
    public final Navigator navigator;
    public final long generation;
    public final int kind;
    public final RuntimeException error;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Navigator n = navigator;
                if (n.destroyed) {
                    return;
                }
                // The future is cleared only if no newer road-match request has replaced it; the
                // throwable is logged along with the warning.
                if (generation == n.roadMatchId) {
                    n.roadMatchFuture = null;
                    Log.w("ZallenoNavigation", "Road matching index unavailable", error);
                }
                break;
            default:
                Navigator n2 = navigator;
                long v = generation;
                Throwable e = error;
                // An error from an older navigation version, or one arriving after navigation
                // stopped, is ignored so it cannot end a newer session.
                if (n2.destroyed || !n2.navigating || v != n2.navVersion) {
                    return;
                }
                n2.stopNavigation();
                n2.listener.onError3("Navigation processing failed: " + Objects.toString(e.getMessage(), "unknown"));
            break;
        }
    }

    public ErrorTask(Navigator navigator, long generation, RuntimeException error, int kind) {
        this.kind = kind;
        this.navigator = navigator;
        this.generation = generation;
        this.error = error;
    }
}
