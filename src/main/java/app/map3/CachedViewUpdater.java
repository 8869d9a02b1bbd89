/*
 * Decides, once a cached lookup finishes, whether a cached request spec or the fallback spec
 * should be shown, and hands the chosen JSON to the manager's listener. All state is read from and
 * written to the shared RoadTileManager: the run first checks that it still belongs to the current
 * epoch and that the manager is started and not paused. It then picks a spec, works out whether
 * route road tiles are still pending, and passes a chain of gating checks before setting
 * lastResult and notifying the listener. Every run that passes the first check ends by starting
 * any region load that was queued in the meantime.
 */
package app.map3;

import android.content.SharedPreferences;

import app.compat2.CompatUtil;
import app.navigation.NavigationHelper;

import cn.zalleno.mapsdk.internal.FeatureFilter;
import cn.zalleno.mapsdk.internal.FeaturePredicate;


import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CachedViewUpdater
implements Runnable {
    public final long stamp;
    public final RequestSpec cachedDetail;
    public final String roadStamp;
    public final RequestSpec fallbackDetail;
    public final long requestStamp;
    public final boolean forced;
    public final String key;
    public final RoadTileManager app;

    public CachedViewUpdater(RoadTileManager roadTileManager, long stamp, RequestSpec cachedDetail, String roadStamp, RequestSpec fallbackDetail, long requestStamp, boolean forced, String key) {
        this.app = roadTileManager;
        this.stamp = stamp;
        this.cachedDetail = cachedDetail;
        this.roadStamp = roadStamp;
        this.fallbackDetail = fallbackDetail;
        this.requestStamp = requestStamp;
        this.forced = forced;
        this.key = key;
    }

    @Override
    public final void run() {
        RoadTileManager roadTileManager = this.app;
		
        // A run from an older epoch, or one that arrives while the manager is stopped or paused,
        // returns before fetchingViewport is cleared and before any queued fetch is started.
        if (this.stamp != roadTileManager.epoch || !roadTileManager.started || roadTileManager.paused) return;
		
        roadTileManager.fetchingViewport = false;
        RequestSpec cached = this.cachedDetail;
        String stampValue = this.roadStamp;
        
        SharedPreferences sharedPreferences = roadTileManager.prefs;
        
        // The cached spec counts only if the "roadStamp" preference still equals the stamp
        // captured when this task was built. A null cached spec makes this false whatever the
        // preference holds.
        boolean stampMatches = cached != null && stampValue.equals(sharedPreferences.getString("roadStamp", ""));

        LinkedHashMap cacheKeys = roadTileManager.activeTiles;

        // allMatch on an empty stream is true, so when no active tile passes FeaturePredicate(2),
        // routeCovered reduces to stampMatches && enabled.
        boolean routeCovered = stampMatches && roadTileManager.enabled
                && cacheKeys.values().stream()
                        .filter(new FeaturePredicate(2))
                        .allMatch(new FeatureFilter(roadTileManager, 1, cached));

        RequestSpec chosen;
        // The cached spec wins only when its stamp matches and filtering is off, every active tile
        // is fresh, or the route is covered. For example, with a matching stamp, filtering
        // enabled, tiles not all fresh and the route not covered, the fallback is chosen, and the
        // fallback may be null.
        if (stampMatches && (!roadTileManager.enabled || roadTileManager.allActiveFresh() || routeCovered)) {
            chosen = cached;
        } else {
            chosen = this.fallbackDetail;
        }
        AreaCache areaCache = roadTileManager.tileCache;

        // Set when a route tile is missing from the cache but covered by the chosen spec,
        // and no cached route tile disagrees with the spec's content hash
        boolean roadsPending = false;
        // The pending-roads scan runs only for a filtered spec while filtering is enabled and some
        // active tile is not fresh. In every other case roadsPending stays false.
        if (chosen != null && chosen.hasFilters && roadTileManager.enabled && !roadTileManager.allActiveFresh())
		{
			for (CacheKey cacheKey : (Collection<CacheKey>)cacheKeys.values())
			{
				// Only tiles that intersect the route and use the "roads" style take part in the
				// scan.
				if (!cacheKey.intersectsRoute || !cacheKey.style.equals("roads")) {
					continue;
				}
				String tileKey = cacheKey.key;

				CacheEntry cacheEntry = areaCache.get(tileKey);

				if (cacheEntry == null)
				{
					// The flag is OR-ed in, so a single missing tile listed in the spec's filters
					// is enough to set it.
					roadsPending |= chosen.filters.containsKey(tileKey);
					continue;
				}

				JSONObject json = cacheEntry.json;

				JSONArray roads = json.optJSONArray("roads");
				// Cached tiles without any roads neither set nor clear the flag.
				if (roads == null || roads.length() <= 0) continue;

				String hash = json.optString("contentHash");
				// Because the loop breaks here, a hash mismatch clears the flag even when an
				// earlier tile had already set it.
				if (hash.isEmpty() || !hash.equals(chosen.styles.get(tileKey))) {
					roadsPending = false;
					break;
				}
			}
		}

        // Every "break show" jumps past the display code to the queued-fetch step at the end. It
        // never returns early.
        show: {
            if (chosen != null && RoadTileManager.matchesCoverage(chosen, roadTileManager.zoom)) {
                // All four conditions must hold. The request is still the current generation, or
                // the spec's bounds contain the viewport. Something justifies showing, such as
                // forced, filtering off, a newer generation, pending roads or a covered route.
                // Route filtering is not already holding pending roads. This generation has not
                // been loaded yet, unless roads are pending.
                if ((this.requestStamp == roadTileManager.generation || NavigationHelper.boundsContain(chosen.bounds, roadTileManager.viewport))
                        && (this.forced || !roadTileManager.enabled || roadTileManager.loadedAt != roadTileManager.generation || roadsPending || routeCovered)
                        && (!roadTileManager.routeFiltering || !roadTileManager.enabled || roadTileManager.pendingRoads == null)
                        && (roadTileManager.loadedGeneration != roadTileManager.generation || roadsPending)) {
                    // Showing also requires the key to equal the manager's version and the current
                    // time to be before both the spec's version time and versionExpires. Requests
                    // may be in flight only if every active tile is fresh.
                    if (this.key.equals(roadTileManager.version) && System.currentTimeMillis() < Math.min(chosen.version, roadTileManager.versionExpires)
                            && (roadTileManager.allActiveFresh() || roadTileManager.inFlight.isEmpty())) {
                        RequestSpec lastResult = roadTileManager.lastResult;
                        // A spec whose dataset is already shown as lastResult is not delivered
                        // again.
                        if (lastResult == null || !lastResult.datasetId.equals(chosen.datasetId)) {
                            boolean hasFilters = chosen.hasFilters;
                            if (hasFilters) {
                                // The stamp is checked again here because chosen may be the
                                // fallback, which never went through the stamp check. A filtered
                                // spec is also refused when the roads already cover part of the
                                // view and no road tiles are pending.
                                if (!stampValue.equals(sharedPreferences.getString("roadStamp", ""))
                                        || roadTileManager.enabled && !roadTileManager.allActiveFresh() && roadTileManager.roadCoverage() != 0.0 && !roadsPending) {
                                    break show;
                                }
                                RequestSpec previous = roadTileManager.lastResult;
                                // A shown unfiltered result that overlaps the viewport is not
                                // replaced by a filtered one.
                                if (previous != null && !previous.hasFilters && CompatUtil.intersectionArea(previous.bounds, roadTileManager.viewport) != 0.0) {
                                    break show;
                                }
                            }
                            // lastResult is updated before the listener is called, so the listener
                            // already sees the new spec.
                            roadTileManager.lastResult = chosen;
                            if (chosen == cached) {
                                roadTileManager.traceLog("cached-detail-view", "");
                            }
                            JSONObject json = chosen.json;
                            // Filtered specs go to onPartial with their JSON as it is. Unfiltered
                            // specs go to onFeatures after the tile cache strips their areas.
                            if (hasFilters) {
                                roadTileManager.traceLog("cached-roads", "");
                                roadTileManager.listener.onPartial(json);
                            } else {
                                roadTileManager.listener.onFeatures(areaCache.stripAreas(json));
                            }
                            roadTileManager.refreshView();
                        }
                    }
                }
            }
        }
        // The flag is cleared before submitting, so one queued request leads to one region load.
        if (roadTileManager.fetchQueued) {
            roadTileManager.fetchQueued = false;
            roadTileManager.submitRegionLoad(false);
        }
        return;
    }
}
