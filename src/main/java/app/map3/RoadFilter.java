/*
 * A predicate whose test depends on kind, and whose argument type depends on it too. Kind 0 takes
 * road tiles that have a request in flight. Kind 1 takes route-intersecting "details" tiles
 * missing from the cache. Kind 2 takes string keys present in the tile cache. Kind 3 takes Tiles
 * whose style2 details key has failed. Any other kind takes non-empty keys that are neither active
 * nor pending. Passing an argument of the wrong type for a kind throws ClassCastException.
 */
package app.map3;


import java.util.function.Predicate;

public final class RoadFilter implements Predicate {

	// Selects which of the test() variants below applies
	public final int kind;
	public final RoadTileManager owner;

	/**
	 * Whatever the kind, and, negate and or just return the interface defaults built on test.
	 */
	@Override
	public final Predicate and(Predicate predicate)
	{
		int i = kind;

		return Predicate.super.and(predicate);
	}

	@Override
	public final Predicate negate()
	{
		switch (kind) {
		case 0:
			break;
		
		case 1:
			break;
		
		case 2:
			break;
		
		case 3:
			break;
		
		default:
			break;
		}

		return Predicate.super.negate();
	}

	@Override
	public final Predicate or(Predicate predicate)
	{
		int i = kind;

		return Predicate.super.or(predicate);
	}

	public RoadFilter(RoadTileManager roadTileManager, int n) {
		kind = n;
		owner = roadTileManager;
	}

	@Override
	public final boolean test(Object object) {
		String str;

		switch (kind) {
		case 0:
			CacheKey cacheKey = (CacheKey) object;

			RoadTileManager roadTileManager = owner;

			boolean result = (RoadTileManager.isRoadTile(cacheKey) && roadTileManager.inFlight
					.containsKey(cacheKey.key));

			return result;
		
		case 1:
			CacheKey cacheKey2 = (CacheKey) object;
			
			roadTileManager = owner;

			result = (cacheKey2.intersectsRoute && cacheKey2.style.equals("details") && roadTileManager.tileCache
					.get(cacheKey2.key) == null);

			return result;
		
		case 2:
			str = (String) object;

			AreaCache areaCache = owner.tileCache;
			
			boolean cached = (areaCache.get(str) != null);

			return cached;
		
		case 3:
			Tile tile = (Tile) object;
			
			roadTileManager = owner;
			
			// The failure key has the form detailZoom + ":details:" + tileKey + ":style2". For
			// example, with detailZoom 15 and tileKey "a", the key looked up is
			// "15:details:a:style2".
			boolean failed = roadTileManager.failedKeys.contains(roadTileManager.detailZoom + ":details:" + tile.tileKey + ":style2");

			return failed;
		
		default:
			str = (String) object;
			
			roadTileManager = owner;
			
			// An empty key is always rejected, even if it appears in neither map.
			result = (!str.isEmpty() && !roadTileManager.activeTiles.containsKey(str) && !roadTileManager.pendingTiles
					.containsKey(str));
			return result;
		}
	}
}
