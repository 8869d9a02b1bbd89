/*
 * A predicate over cache keys that picks tiles to refresh along with a candidate tile. A tile is
 * accepted only if it has a different style from the candidate, intersects the route whenever the
 * candidate does, is not fresh at minTime, has no request in flight, and its backoff has ended.
 * The and, negate and or methods pass straight through to the interface defaults.
 */
package app.map3;


import java.util.function.Predicate;

public final class RefreshFilter implements Predicate {

	public final RoadTileManager cache;
	public final CacheKey candidate;
	public final long minTime;

	@Override
	public final Predicate and(Predicate predicate)
	{
		return Predicate.super.and(predicate);
	}

	@Override
	public final Predicate negate()
	{
		return Predicate.super.negate();
	}

	@Override
	public final Predicate or(Predicate predicate)
	{
		return Predicate.super.or(predicate);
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
		
		// A tile with no backoff entry defaults to 0. With backoffUntil 5000 and minTime 4000 the
		// tile is rejected, and with minTime 5000 it is accepted.
		boolean result = (!cacheKey.style.equals(candidate.style) && (cacheKey.intersectsRoute || !candidate.intersectsRoute)
				&& !roadTileManager.tileCache.isFresh(minTime, cacheKey.key) && !roadTileManager.inFlight
				.containsKey(cacheKey.key) && minTime >= ((Long)
				roadTileManager.backoffUntil.getOrDefault(cacheKey.key, 0L)));

		return result;
	}
}
