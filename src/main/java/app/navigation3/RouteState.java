/*
 * Holds one computed navigation result: the navVersion it was built for, its creation time, the
 * sample and cue plan it used, and two flags, all final.
 */
package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.CueBuilder;

/** Immutable snapshot of the current route and derived guidance. */
public final class RouteState {
    /**
     * Compared with navVersion in publishState and canSwitchRoute; a mismatch marks the state as
     * stale.
     */
    public final long sequence;
    /**
     * Elapsed-realtime base from which canSwitchRoute extrapolates progress.
     */
    public final long createdAtMillis;
    public final ZallenoLocationSample sample;
    public final MapEvent progress;
    public final CueBuilder plan;
    public final boolean hasFix;
    public final boolean isFresh;

    public RouteState(long sequence, long createdAtMillis, MapEvent progress, ZallenoLocationSample sample, CueBuilder plan, boolean hasFix, boolean isFresh) {
        this.sequence = sequence;
        this.createdAtMillis = createdAtMillis;
        this.progress = progress;
        this.sample = sample;
        this.plan = plan;
        this.hasFix = hasFix;
        this.isFresh = isFresh;
    }
}
