/*
 * Decides whether a turn cue's announcement is due now. It projects the walker forward by the
 * cue's spoken duration plus the fix age, at a speed clamped to 0–3, and tests whether the
 * distance left to the cue lands within a window of the cue's tolerance.
 */
package app.navigation4;

import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.TurnCue;

import java.util.function.BooleanSupplier;

import offline.OfflineRouteCache;

/** Checks whether the scheduled reminder belongs to the current window. */
public final class CheckpointProximityCheck implements BooleanSupplier {
    public final WalkingNavigator navigator;
    public final TurnCue checkpoint;

    public CheckpointProximityCheck(WalkingNavigator navigator, TurnCue checkpoint) {
        this.navigator = navigator;
        this.checkpoint = checkpoint;
    }

    @Override
    public final boolean getAsBoolean() {
        WalkingNavigator voice = navigator;
        if (!voice.hasFreshFix()) return false;
        OfflineRouteCache summary = voice.routeSummary;
        double progress = voice.status.traveledMeters;
        double speedMetersPerSecond = voice.speedFactor;
        double ageSeconds =
                Math.max(0.0, (System.currentTimeMillis() - voice.lastFixTime) / 1_000.0);
        String language = voice.language;
        // getClass() works as a null check here: it throws NullPointerException if routeSummary is
        // null.
        summary.getClass();
        TurnCue checkpoint = this.checkpoint;
        if (checkpoint == null) return false;
        double cueAlong = checkpoint.distance;
        // The cue is skipped once progress has passed its position along the route, or when the
        // last fix is more than 8 s old.
        if (progress > cueAlong || ageSeconds > 8.0) return false;
        double speed = Math.max(0.0, Math.min(3.0, speedMetersPerSecond));
        double fixedAge = Math.max(0.0, ageSeconds);
        String unit = checkpoint.text;
        double leadTime = MapUtils.spokenDuration(unit, language);
        double currentAlong = Math.max(0.0, cueAlong - progress - (leadTime + fixedAge) * speed);
        double threshold = checkpoint.tolerance;
        // Example: cue at 200, progress 100, lead time 4, age 1, speed 2 gives 200-100-10=90. A
        // tolerance of 80 differs by 10, so this returns true. Text ending in 公里 widens the window
        // from 10 to 100.
        return Math.abs(currentAlong - threshold) <= (unit.endsWith("公里") ? 100 : 10);
    }
}
