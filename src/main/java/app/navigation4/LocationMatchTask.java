/*
 * Turns one location fix into a RouteSummary for a WalkingPath, then posts a NavigationTrackTask
 * carrying it to navigator.mainHandler. Fixes that are out of order, too new, too old, too
 * inaccurate or an implausible jump yield a summary with false flags. Accepted fixes are snapped
 * to the polyline through a lazily built grid of segments. Each candidate gets a cost from
 * cross-track error and from its transition from the previous fix's candidates. The chosen
 * projection then drives progress, the off-route count, reroute cooldown, the stop flag and the
 * next guidance cue. All of this is written in place into the path and its PathIndex.
 */
package app.navigation4;

import android.location.Location;

import cn.zalleno.mapsdk.internal.DoubleExtractor;
import cn.zalleno.mapsdk.internal.KindFunction;
import cn.zalleno.mapsdk.internal.NavigationTrackTask;

import app.guidance.GuidanceStep;
import app.guidance.PathIndex;
import app.guidance.GeoPoint;
import app.guidance.RouteProjection;
import app.guidance.RouteSummary;
import app.guidance.WalkingPath;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Matches a location fix against the route and posts the result to the main thread. */
public final class LocationMatchTask implements Runnable {
    public final WalkingNavigator navigator;
    public final WalkingPath state;
    public final GeoPoint history;
    public final Location location;
    public final long timestamp;
    public final long flags;

    public LocationMatchTask(
            WalkingNavigator navigator,
            WalkingPath state,
            GeoPoint history,
            Location location,
            long timestamp,
            long flags) {
        this.navigator = navigator;
        this.state = state;
        this.history = history;
        this.location = location;
        this.timestamp = timestamp;
        this.flags = flags;
    }

    @Override
    public final void run() {
        WalkingNavigator navigator = this.navigator;
        // Null check: getClass() throws NullPointerException if navigator is null.
        navigator.getClass();
        Location sample = location;
        double accuracy = sample.getAccuracy();
        long fixTime = sample.getTime();
        long nowMs = System.currentTimeMillis();

        WalkingPath path = state;
        path.getClass();
        GeoPoint fix = history;
        Objects.requireNonNull(fix);
        RouteSummary status;
        // A fix no newer than the last accepted time is rejected without touching any counters,
        // and so is one more than 2 s ahead of the device clock. For example, lastTime 1000 and
        // fixTime 1000 counts as a duplicate.
        if (fixTime <= path.lastTime || fixTime > nowMs + 2_000L) {
            status = path.summarize(false, false, false, null);
        } else {
            // lastTime advances before the quality checks, so a fix dropped below for age or
            // accuracy still blocks equal or older fixes.
            path.lastTime = fixTime;
            // A fix older than 8 s, or with accuracy that is infinite, NaN, negative or above 35
            // m, clears the off-route run and the arrival streak.
            if (nowMs - fixTime > 8_000L
                    || Double.isInfinite(accuracy)
                    || Double.isNaN(accuracy)
                    || accuracy < 0.0
                    || accuracy > 35.0) {
                path.cueCount = 0;
                path.endTime = 0L;
                path.segmentCount = 0;
                status = path.summarize(false, false, false, null);
            } else {
                // Seconds since the previous accepted fix; it is 0 before the first accepted fix,
                // so the jump gate below cannot trigger.
                double elapsedSeconds = path.ready ? (fixTime - path.startTime) / 1000.0 : 0.0;
                // Jump gate: within 15 s of the previous fix, the move from the last cursor may
                // not exceed max(50, 4·elapsed + accuracy + previous accuracy). Example: 5 s,
                // accuracy 10, previous 12 gives max(50, 42)=50, so a 60 m jump is rejected.
                if (path.ready
                        && elapsedSeconds > 0.0
                        && elapsedSeconds < 15.0
                        && WalkingPath.haversineDistance(path.cursor, fix)
                                > Math.max(50.0, elapsedSeconds * 4.0 + accuracy + path.gravityRadiusMeters)) {
                    path.cueCount = 0;
                    path.endTime = 0L;
                    path.segmentCount = 0;
                    status = path.summarize(false, false, false, null);
                } else {
                    RouteProjection dynamicRecord;
                    // Progress before this fix, later used to prefer candidates near where the
                    // walker already was.
                    double monotonicProgress = path.progress;
                    PathIndex lookup = path.index;
                    List<GeoPoint> pointSet = lookup.points;
                    // A one-point route has no segments, so the projection is built directly from
                    // the haversine distance to that point.
                    if (pointSet.size() == 1) {
                        dynamicRecord =
                                new RouteProjection(0.0, PathIndex.haversineMeters(fix, pointSet.get(0)));
                    } else {
                        dynamicRecord = null;
                        // The segment grid is built once, on the first fix that needs it; ready
                        // stops it being rebuilt on later fixes.
                        if (!lookup.ready) {
                            HashMap<Long, List<Integer>> grid = lookup.segmentCache;
                            ArrayList<Integer> fallback = lookup.segmentList;
                            for (int current = 1; current < pointSet.size(); ++current) {
                                GeoPoint previous = pointSet.get(current - 1);
                                GeoPoint next = pointSet.get(current);
                                int first = PathIndex.toE3Key(Math.min(previous.lon, next.lon));
                                int last = PathIndex.toE3Key(Math.max(previous.lon, next.lon));
                                int minY = PathIndex.toE3Key(Math.min(previous.lat, next.lat));
                                int maxY = PathIndex.toE3Key(Math.max(previous.lat, next.lat));
                                // Counts the grid cells the segment's bounding box covers,
                                // computed in long so it cannot overflow. Boxes over 64 cells,
                                // such as 10×10=100, go to the fallback list instead of being
                                // spread over cells.
                                long span = (long) (last - first + 1) * (maxY - minY + 1);
                                if (span > 64L) {
                                    fallback.add(current);
                                } else {
                                    for (int cell = first; cell <= last; ++cell) {
                                        for (int row = minY; row <= maxY; ++row) {
                                            // The key packs the column into the high 32 bits and
                                            // the row into the low 32 bits. The mask keeps a
                                            // negative row from sign-extending over the column
                                            // bits.
                                            grid.computeIfAbsent(
                                                            (long) cell << 32 ^ (long) row & 4_294_967_295L,
                                                            new KindFunction(11))
                                                    .add(current);
                                        }
                                    }
                                }
                            }
                            lookup.ready = true;
                        }

                        // Search radius is max(25, 1.5×accuracy) metres. It is turned into a cell
                        // count of at least 1 in each direction. The longitude count is widened by
                        // 1/cos(latitude), with cos floored at 0.02, and capped at 50.
                        double nearRadius = Math.max(25.0, accuracy * 1.5);
                        double cosine = Math.cos(Math.toRadians(fix.lat));
                        int centerL = PathIndex.toE3Key(fix.lon);
                        int centerD = PathIndex.toE3Key(fix.lat);
                        int radiusL = Math.min(
                                50,
                                Math.max(1, (int) Math.ceil(nearRadius / (Math.max(0.02, Math.abs(cosine)) * 111.19500000000001))));
                        int radiusD = Math.max(1, (int) Math.ceil(nearRadius / 111.195));
                        // Candidates always include every fallback segment, plus those registered
                        // in any cell of the square around the fix.
                        HashSet<Integer> candidates = new HashSet<Integer>(lookup.segmentList);
                        for (int dx = centerL - radiusL; dx <= centerL + radiusL; ++dx) {
                            for (int dy = centerD - radiusD; dy <= centerD + radiusD; ++dy) {
                                List<Integer> segments =
                                        (List<Integer>) lookup.segmentCache.get(
                                                (long) dx << 32 ^ (long) dy & 4_294_967_295L);
                                if (segments != null) {
                                    candidates.addAll(segments);
                                }
                            }
                        }

                        RouteProjection projection;
                        ArrayList<app.guidance.RouteProjection> selected = new ArrayList<>();
                        for (Integer selectedSegment : candidates) {
                            projection = lookup.projectOntoSegment(selectedSegment, fix, cosine);
                            double distance = projection.crossTrackDistance;
                            // dynamicRecord keeps the overall nearest projection, while only
                            // projections within nearRadius are kept for scoring.
                            if (dynamicRecord == null || distance < dynamicRecord.crossTrackDistance) {
                                dynamicRecord = projection;
                            }
                            if (distance <= nearRadius) {
                                selected.add(projection);
                            }
                        }
                        // When nothing is near, every segment is scanned for the nearest one.
                        // Pending candidates and the cursor are cleared, so the next fix is scored
                        // without transition history.
                        if (selected.isEmpty()) {
                            for (int segment = 1; segment < pointSet.size(); ++segment) {
                                RouteProjection forward = lookup.projectOntoSegment(segment, fix, cosine);
                                if (dynamicRecord == null
                                        || forward.crossTrackDistance < dynamicRecord.crossTrackDistance) {
                                    dynamicRecord = forward;
                                }
                            }
                            lookup.pending = Collections.emptyList();
                            lookup.cursor = null;
                        } else {
                            // Transition scoring needs a previous matched fix that is older than
                            // this one by at most 8 s and still has pending candidates.
                            boolean temporalGate = lookup.cursor != null
                                            && fixTime > lookup.lastUpdate
                                            && fixTime - lookup.lastUpdate <= 8_000L
                                            && !lookup.pending.isEmpty()
                                    ? true
                                    : false;
                            double movedMeters = temporalGate
                                    ? PathIndex.haversineMeters(lookup.cursor, fix)
                                    : 0.0;
                            double positionSigma = Math.max(3.0, accuracy * 0.6);
                            double closenessSigma = Math.max(3.0, accuracy * 0.35);
                            for (app.guidance.RouteProjection candidate : selected) {
                                // Without history, the base cost is distanceAlong/1000, a small
                                // bias toward earlier positions. With history, it is the cheapest
                                // pending cost plus the mismatch between along-route change and
                                // straight-line movement, divided by closenessSigma.
                                double value = candidate.distanceAlong * 0.001;
                                if (temporalGate) {
                                    value = Double.POSITIVE_INFINITY;
                                    for (app.guidance.RouteProjection pending : (List<app.guidance.RouteProjection>) lookup.pending) {
                                        double transition =
                                                pending.timeAlong
                                                        + Math.abs(
                                                                        Math.abs(
                                                                                candidate.distanceAlong
                                                                                        - pending.distanceAlong)
                                                                                - movedMeters)
                                                                / closenessSigma;
                                        value = Math.min(value, transition);
                                    }
                                }
                                // Adds cross-track²/(2σ²). Example: accuracy 10 gives σ=6, so a 6
                                // m offset adds 36/72=0.5.
                                candidate.timeAlong =
                                        value
                                                + candidate.crossTrackDistance
                                                        * candidate.crossTrackDistance
                                                        / (2.0 * positionSigma * positionSigma);
                            }
                            // Sorted ascending by the two DoubleExtractor keys. The first element
                            // becomes the best, and its cost is bestScore.
                            selected.sort(
                                    Comparator.comparingDouble(new DoubleExtractor(12))
                                            .thenComparingDouble(new DoubleExtractor(13)));
                            projection = selected.get(0);
                            double bestScore = projection.timeAlong;
                            // Pending candidates for the next fix are rebuilt in sorted order. A
                            // candidate within max(4, accuracy/2) metres along-route of one
                            // already kept is skipped, and at most 8 are kept.
                            lookup.pending = new ArrayList<app.guidance.RouteProjection>();
                            block20:
                            for (app.guidance.RouteProjection candidate : selected) {
                                for (app.guidance.RouteProjection existing : (List<app.guidance.RouteProjection>) lookup.pending) {
                                    double tolerance = Math.max(4.0, accuracy * 0.5);
                                    if (!(Math.abs(candidate.distanceAlong - existing.distanceAlong)
                                            < tolerance)) continue;
                                    continue block20;
                                }
                                lookup.pending.add(candidate);
                                if (lookup.pending.size() == 8) break;
                            }
                            app.guidance.RouteProjection final_projection = projection;
                            // If the fixes are at most 4 s apart and the best candidate lies
                            // outside the window around prior progress, the first sorted candidate
                            // inside the window wins, provided it costs at most bestScore+2.3.
                            // Example: accuracy 10, dt 2000 gives window max(6, 5+7)=12.
                            if (temporalGate) {
                                long dtMs = fixTime - lookup.lastUpdate;
                                if (dtMs <= 4_000L) {
                                    double window = Math.max(6.0, accuracy * 0.5 + dtMs * 0.0035);
                                    if (Math.abs(projection.distanceAlong - monotonicProgress) > window) {
                                        for (app.guidance.RouteProjection candidate : selected) {
                                            if (!(Math.abs(
                                                                    candidate.distanceAlong
                                                                            - monotonicProgress)
                                                            <= window)
                                                    || !(candidate.timeAlong <= bestScore + 2.3)) continue;
                                            final_projection = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                            projection = final_projection;
                            // Pending costs are shifted so the best is 0, which keeps them from
                            // growing across successive fixes.
                            for (app.guidance.RouteProjection candidate : (List<app.guidance.RouteProjection>) lookup.pending) {
                                candidate.timeAlong -= bestScore;
                            }
                            // The cursor and its time are only recorded when a near candidate was
                            // matched; they gate the next fix's transition scoring.
                            lookup.cursor = fix;
                            lookup.lastUpdate = fixTime;
                            dynamicRecord = projection;
                        }
                    }
                    double projectedProgress = dynamicRecord.distanceAlong;
                    double lateralDistance = dynamicRecord.crossTrackDistance;
                    // walkSpeed receives the cross-track distance of the chosen projection.
                    path.walkSpeed = lateralDistance;
                    // Off route means the fix lies farther from the line than the search radius,
                    // or, after the first fix, lands more than 25 m behind the stored progress.
                    boolean offRoute =
                            lateralDistance > Math.max(25.0, accuracy * 1.5)
                                    || path.ready
                                            && projectedProgress < path.progress - 25.0;
                    if (offRoute) {
                        int offRouteFixes = path.cueCount;
                        // cueCount counts consecutive off-route fixes, and endTime marks when the
                        // current run began.
                        if (offRouteFixes == 0) {
                            path.endTime = nowMs;
                        }
                        path.cueCount = offRouteFixes + 1;
                        path.segmentCount = 0;
                    } else {
                        path.cueCount = 0;
                        path.endTime = 0L;
                        // Progress may slip back at most 3 m per on-route fix: progress 100 with
                        // projection 90 becomes 97.
                        path.progress = path.ready
                                ? Math.max(path.progress - 3.0, projectedProgress)
                                : projectedProgress;
                    }
                    // Stored as the reference for the next fix's jump gate; gravityRadiusMeters
                    // carries this fix's accuracy forward.
                    path.ready = true;
                    path.cursor = fix;
                    path.startTime = fixTime;
                    path.gravityRadiusMeters = accuracy;
                    double[] distances = path.cumulativeDistances;
                    List<GeoPoint> polyline = path.points;
                    // Any listed condition resets the arrival streak. Otherwise the streak grows:
                    // at most 12 m left along the route, within 15 m of the last point, within 20
                    // m of origin and accuracy no worse than 20 m.
                    boolean routeContinuity =
                            offRoute
                                    || Math.max(
                                                0.0,
                                                distances[distances.length - 1] - path.progress) > 12.0
                                    || WalkingPath.haversineDistance(
                                                    fix, polyline.get(polyline.size() - 1))
                                            > 15.0
                                    || WalkingPath.haversineDistance(fix, path.origin) > 20.0
                                    || accuracy > 20.0;
                    path.segmentCount = routeContinuity ? 0 : path.segmentCount + 1;
                    // Three qualifying fixes in a row set avoidFlag, and nothing in this task
                    // clears it again.
                    if (path.segmentCount >= 3) {
                        path.avoidFlag = true;
                    }
                    boolean stopped = path.avoidFlag;
                    // A reroute is signalled when not stopped, after 3 or more consecutive
                    // off-route fixes, at least 5 s into the run, and at least 15 s after the
                    // previous signal, or when none was sent yet.
                    boolean cooledDown =
                            !stopped
                                    && path.cueCount >= 3
                                    && nowMs - path.endTime >= 5_000L
                                    && (path.lastCue == Long.MIN_VALUE
                                            || nowMs - path.lastCue >= 15_000L);
                    if (cooledDown) {
                        path.lastCue = nowMs;
                    }
                    GuidanceStep notice = null;
                    if (!offRoute && !stopped) {
                        // Picks the first cue, in list order, at an interior point, lying between
                        // 3 m behind and 25 m ahead, and not yet visited.
                        for (GuidanceStep candidate : (List<GuidanceStep>) path.cues) {
                            int segment = candidate.pointIndex;
                            double remaining = distances[segment] - path.progress;
                            if (segment <= 0
                                    || segment >= polyline.size() - 1
                                    || !(remaining >= -3.0)
                                    || !(remaining <= 25.0)
                                    || path.visited.contains(candidate.id)) continue;
                            notice = candidate;
                            break;
                        }
                    }
                    status = path.summarize(true, true, cooledDown, notice);
                }
            }
        }
        // Every branch reaches this post, so rejected fixes also deliver a summary along with the
        // original timestamp and flags.
        navigator.mainHandler.post(
                new NavigationTrackTask(navigator, timestamp, flags, status, location));
    }
}
