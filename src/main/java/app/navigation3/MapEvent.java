package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.Phrasing;

/**
 * One guidance update built by NavigationEngine: the progress, the fix it was computed from, the
 * destination side, whether the travel direction is confirmed along the route (aligned), whether a
 * reroute is due, and the road match. reliable means the fix was usable and fresh.
 */
public final class MapEvent {
    public final ZallenoNavigationProgress progress;
    public final LocationFix fix;
    public final Phrasing guidanceContext;
    public final boolean aligned;
    public final boolean rerouteRequired;
    public final MatchResult match;
    public final boolean reliable;
    /** Set only when the progress reports arrival. */
    public final ArrivalEvent event;

    public MapEvent(ZallenoNavigationProgress progress, LocationFix fix, Phrasing guidanceContext, boolean aligned,
                    boolean rerouteRequired, MatchResult match) {
        this.progress = progress;
        this.fix = fix;
        this.guidanceContext = guidanceContext;
        this.aligned = aligned;
        this.rerouteRequired = rerouteRequired;
        this.match = match;
        this.reliable = fix.usable && fix.fresh;
        this.event = progress.hasArrived() ? new ArrivalEvent(progress, guidanceContext) : null;
    }

    /** The fix speed, or NaN when the fix is not usable. */
    public double speedMetersPerSecond() {
        return fix.usable ? fix.speedMps : Double.NaN;
    }

    /**
     * The progress moved on by elapsedMillis at the fix speed: remaining distance and time shrink,
     * position, fix and flags stay. Off route or arrived, nothing moves.
     */
    public MapEvent extrapolate(long elapsedMillis) {
        ZallenoNavigationProgress p = progress;
        if (elapsedMillis <= 0L || p.hasArrived() || p.isOffRoute()) {
            return this;
        }
        double speed = speedMetersPerSecond();
        double moved = Double.isFinite(speed) && speed > 0.0 ? speed * elapsedMillis / 1000.0 : 0.0;
        ZallenoNavigationProgress next = new ZallenoNavigationProgress(p.getLocation(),
                Math.max(0.0, p.getRemainingMeters() - moved), Math.max(0L, p.getRemainingSeconds() - elapsedMillis / 1000L),
                p.getInstruction(), Math.max(0.0, p.getDistanceToManeuverMeters() - moved), p.isOffRoute(),
                p.isApproachingStart(), p.hasArrived(), p.getManeuverIndex());
        return new MapEvent(next, fix, guidanceContext, aligned, rerouteRequired, match);
    }
}
