/*
 * Processes one location sample for a navigation generation and publishes a RouteState; a null
 * sample produces only a status refresh. The first task seen for a generation rebuilds the
 * Navigator's NavigationEngine and cue plan. The road-segment index is attached whenever it
 * differs from the one last applied, and then the sample goes to the engine. Any RuntimeException
 * becomes a kind 1 ErrorTask on the main handler, which stops navigation if the generation is
 * still current.
 */
package app.navigation3;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.RouteComplexity;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.RouteTracker2;

public final class LocationUpdateTask implements Runnable {
    public final Navigator navigator;
    public final long generation;
    public final ZallenoRoute route;
    public final ZallenoLatLng origin;
    public final boolean resetMatcher;
    public final HeadingHint compass;
    public final RoadSegmentIndex segmentIndex;
    public final ZallenoLocationSample sample;
    public final boolean force;
    public final boolean fresh;

    @Override
    public final void run() {
        Navigator n = navigator;
        long v = generation;
        ZallenoRoute r = route;
        ZallenoLatLng o = origin;
        boolean m = resetMatcher;
        HeadingHint c = compass;
        RoadSegmentIndex si = segmentIndex;
        ZallenoLocationSample s = sample;
        boolean f = force;
        boolean fr = fresh;
        // Generation check before any shared engine state is touched; a task queued before
        // navVersion changed does nothing.
        if (v != n.navVersion) {
            return;
        }
        try {
            NavigationEngine helper;
            // lastEmitMillis holds the generation the engine was built for, not a time. For
            // example, a task with generation 5 rebuilds while lastEmitMillis is 4, and later
            // tasks for generation 5 skip this block.
            if (n.lastEmitMillis != v) {
                helper = n.routeEngine = new NavigationEngine(r, o);
                if (m) {
                    helper.deviationMonitor.reset();
                }
                if (c != null) {
                    helper = n.routeEngine;
                    double offset = c.travel;
                    RouteTracker2 tracker = helper.progressTracker;
                    // Only a finite, non-negative travel offset seeds the tracker's snap position;
                    // NaN, infinite or negative offsets leave the tracker as built.
                    if (!Double.isInfinite(offset) && !Double.isNaN(offset) && offset >= 0.0) {
                        tracker.lastSnapOffset = offset;
                    }
                }
                n.pendingPlan = new CueBuilder(r, RouteComplexity.fromRoute(r, false));
                // Clearing this forces the block below to attach si to the new engine even when it
                // is the same index object as before.
                n.pendingRoadMatch = null;
                n.lastEmitMillis = v;
            }
            // Checked again so that a version change during the rebuild publishes nothing.
            if (v != n.navVersion) {
                return;
            }
            // Compared by reference. A newly attached index has its accepted match, timestamp,
            // last road id and streak counter reset, so continuity from earlier use does not carry
            // over.
            if (n.pendingRoadMatch != si) {
                helper = n.routeEngine;
                helper.matchIndex = si;
                helper.lastMatch = null;
                if (si != null) {
                    si.roadIndex = null;
                    si.lastTimestamp = 0L;
                    si.lastUpdate = Long.MIN_VALUE;
                    si.segmentCount = 0;
                }
                n.pendingRoadMatch = si;
            }
            long el = SystemClock.elapsedRealtime();
            // When there is no sample, or processSample rejects one as out of order or
            // future-stamped, createUpdate supplies a status-only event; matched records whether
            // processSample produced the event.
            MapEvent holder = s == null ? null : n.routeEngine.processSample(s, el, System.currentTimeMillis(), f);
            boolean matched = holder != null;
            if (holder == null) {
                holder = n.routeEngine.createUpdate(el);
            }
            n.publishState(new RouteState(v, el, holder, s, n.pendingPlan, matched, fr));
        } catch (RuntimeException e2) {
            n.mainHandler.post(new ErrorTask(n, v, e2, 1));
        }
    }

    public LocationUpdateTask(Navigator navigator, long generation, ZallenoRoute route, ZallenoLatLng origin,
                              boolean resetMatcher, HeadingHint compass, RoadSegmentIndex segmentIndex,
                              ZallenoLocationSample sample, boolean force, boolean fresh) {
        this.navigator = navigator;
        this.generation = generation;
        this.route = route;
        this.origin = origin;
        this.resetMatcher = resetMatcher;
        this.compass = compass;
        this.segmentIndex = segmentIndex;
        this.sample = sample;
        this.force = force;
        this.fresh = fresh;
    }
}
