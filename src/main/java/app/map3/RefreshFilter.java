package app.map3;

import j$.util.Map$_EL;
import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Picks other cache keys that can be refreshed along with the candidate.
 */
public final class RefreshFilter implements Predicate {

	public final RoadTileManager cache;
	public final CacheKey candidate;
	public final long minTime;

	@Override
	public final Predicate and(Predicate predicate)
	{
		return Predicate$_CC.$default$and(this, predicate);
	}

	@Override
	public final Predicate negate()
	{
		return Predicate$_CC.$default$negate(this);
	}

	@Override
	public final Predicate or(Predicate predicate)
	{
		return Predicate$_CC.$default$or(this, predicate);
	}

	public RefreshFilter(RoadTileManager roadTileManager, CacheKey cacheKey, long l) {
		cache = roadTileManager;
		candidate = cacheKey;
		minTime = l;
	}

	@Override
	public final boolean test(Object object) {
		CacheKey cacheKey = (CacheKey) object;
		
		RoadTileManager roadTileManager = cache;
		
		// A key passes only if its style differs, it is on the route or the candidate is not, it
		// is stale for minTime, it is not in flight, and its recorded min time is at most minTime.
		// Keys with no recorded time count as 0.
		boolean result = (!cacheKey.style.equals(candidate.style) && (cacheKey.intersectsRoute || !candidate.intersectsRoute)
				&& !roadTileManager.areaCache.isFresh(minTime, cacheKey.key) && !roadTileManager.inflightKeys
				.containsKey(cacheKey.key) && minTime >= ((Long)
				Map$_EL.getOrDefault(roadTileManager.minTimes, cacheKey.key, 0L)));

		return result;
	}
}
