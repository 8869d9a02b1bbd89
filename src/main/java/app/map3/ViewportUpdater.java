/*
 * Applies a merged viewport result once it arrives through the manager's handler. It first drops
 * the run if the epoch has changed or the manager is stopped or paused, and reschedules if the
 * cache already holds a newer version. It then checks that the route band and generation still fit
 * before storing pendingRoads and, for the current generation, a snapshot. A complete result is
 * sent to onRegion. A partial one goes to onCachedData unless a cached view being shown should be
 * kept. A skipped update, or any run that ends with the manager marked dirty, schedules another
 * refresh.
 */
package app.map3;

import android.os.Handler;

import app.compat2.CompatUtil;
import app.navigation.NavigationHelper;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ViewportUpdater
implements Runnable {
    public final long version;
    public final long expected;
    public final RouteBand target;
    public final long zoomVersion;
    public final int zoomLevel;
    public final double[] bounds;
    public final JSONObject viewportJson;
    public final double rotation;
    public final double[] viewport;
    public final boolean complete;
    public final JSONObject extraJson;
    public final RoadTileManager app;

    public ViewportUpdater(RoadTileManager roadTileManager, long version, long expected, RouteBand routeBand, long zoomVersion, int zoomLevel, double[] bounds, JSONObject viewportJson, double rotation, double[] viewport, boolean complete, JSONObject extraJson) {
        app = roadTileManager;
        this.version = version;
        this.expected = expected;
        target = routeBand;
        this.zoomVersion = zoomVersion;
        this.zoomLevel = zoomLevel;
        this.bounds = bounds;
        this.viewportJson = viewportJson;
        this.rotation = rotation;
        this.viewport = viewport;
        this.complete = complete;
        this.extraJson = extraJson;
    }

    @Override
    public final void run() {
        RoadTileManager roadTileManager = app;
		
        // A run from an older epoch returns without clearing the scheduling flag and without
        // scheduling again.
        if (version != roadTileManager.epoch || !roadTileManager.started || roadTileManager.paused) return;
		
        roadTileManager.scheduling = false;
        String displayVersion = roadTileManager.displayVersion;
        // The display version is used when set. Otherwise the pending publication version is
        // checked.
        String versionKey = displayVersion.isEmpty() ? roadTileManager.pendingPubVersion : displayVersion;

        AreaCache areaCache = roadTileManager.tileCache;
        
        // When the cache has moved past the version this merge was built for, the result is
        // discarded. For example, a cached version of 7 against an expected 6 triggers a new
        // refresh.
        if (areaCache.versionFor(versionKey) > expected) {
            roadTileManager.scheduleRefresh();
            return;
        }

        apply: {
            // A result for a route band that is no longer current is skipped and leads straight to
            // scheduleRefresh.
            if (target != roadTileManager.roadIndex) break apply;

            // A result for another stamp is only usable for an unchanged, covered viewport
            if (zoomVersion != roadTileManager.generation) {
                if (roadTileManager.lastResult != null || zoomLevel != roadTileManager.zoom) break apply;
                if (!CompatUtil.boundsContain(bounds, roadTileManager.viewport)) break apply;
            }

            roadTileManager.pendingRoads = viewportJson;

			// A positive rotation value marks this generation as loaded.
			if (zoomVersion == roadTileManager.generation && rotation > 0.0)
			{
				roadTileManager.loadedAt = zoomVersion;
			}
			
            Handler handler = roadTileManager.handler;
            
			if (zoomVersion == roadTileManager.generation && viewport != null) 
			{
                roadTileManager.snapshot = viewportJson;
                roadTileManager.currentBounds = viewport;
                // The stored key is capped at 14, so a zoom level of 16 stores 14.
                roadTileManager.currentKey = Math.min(14, zoomLevel);

				// While snapshotDirty is set, primaryCallback is not posted again. When posted, it
				// runs after a delay of 1200 ms.
				if (roadTileManager.offlineStore != null && !roadTileManager.snapshotDirty) {
					roadTileManager.snapshotDirty = true;
					handler.postDelayed((Runnable)roadTileManager.primaryCallback, 1200L);
				}
			}
				
			ViewportTask viewportTask = roadTileManager.resultExpiryTask;

            show: {
                // A complete result cancels the pending expiry task and clears lastResult before
                // onRegion is called.
                if (complete) 
                {
                    if (roadTileManager.offlineStore != null && zoomVersion == roadTileManager.generation) 
                    {
                        roadTileManager.loadedGeneration = zoomVersion;
                    }
                    handler.removeCallbacks((Runnable)viewportTask);
                    roadTileManager.lastResult = null;

                    roadTileManager.listener.onRegion(viewportJson);
                } 
                else 
                {
                    RequestSpec lastResult = roadTileManager.lastResult;
                    check: {
                        // With no cached result shown, control leaves "check" and the partial data
                        // is delivered.
                        if (lastResult != null) 
                        {
                            // A result from another generation never replaces a cached view that
                            // is being shown.
                            if (zoomVersion != roadTileManager.generation) break show;

                            // A shown spec that no longer matches the zoom's coverage, while the
                            // rotation value is positive, is replaced without further checks.
                            if (RoadTileManager.matchesCoverage(lastResult, roadTileManager.zoom) || !(rotation > 0.0)) 
                            {
                                RequestSpec current = roadTileManager.lastResult;
                                if (current.hasFilters) 
                                {
                                    // Keep the cached view while a visible filtered tile is not cached yet
                                    double[] viewportBounds = roadTileManager.viewport;
                                    Iterator iterator = current.filters.entrySet().iterator();
                                    Map.Entry entry;
                                    // The loop leaves "check", and so delivers the data, only when
                                    // no filtered tile both overlaps the viewport and is missing
                                    // from the cache.
                                    do {
                                        if (!iterator.hasNext()) break check;
                                        entry = (Map.Entry)iterator.next();
                                    } while (!(CompatUtil.intersectionArea((double[])entry.getValue(), viewportBounds) > 0.0)
                                            || areaCache.get((String)entry.getKey()) != null);
                                    break show;
                                }

                                double[] viewportBounds = roadTileManager.viewport;
                                boolean tokenValid = roadTileManager.client.getTokenExpiry() > System.currentTimeMillis();
                                // With incomplete coverage, the cached view is kept when its
                                // bounds contain the viewport or when the rotation value is below
                                // its overlap area with the viewport.
                                if (!RoadTileManager.coverageComplete(extraJson, tokenValid)) 
                                {
                                    double[] spanBounds = current.bounds;
                                    if (NavigationHelper.boundsContain(spanBounds, viewportBounds) || !(rotation >= CompatUtil.intersectionArea(spanBounds, viewportBounds))) break show;
                                }
                            }
                        }
                    }

                    // Before partial data replaces the cached view, the expiry task is cancelled
                    // and lastResult is cleared.
                    handler.removeCallbacks((Runnable)viewportTask);

                    roadTileManager.lastResult = null;

                    roadTileManager.listener.onCachedData(viewportJson);
                }
            }
            // Even after showing, a merge marked dirty meanwhile is scheduled again.
            if (!roadTileManager.dirty) return;
        }

		// This point is reached when the update was skipped, or when it was applied while the
		// manager was marked dirty.
		roadTileManager.scheduleRefresh();
        return;
    }
}
