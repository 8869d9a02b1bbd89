/*
 * A predicate with two behaviours selected by kind, where owner and other are cast to different
 * types for each kind. Kind 0 compares what two FeatureIndex instances map a tile key to. Any
 * other kind decides whether a road tile in the cache still matches a request, using the cached
 * contentHash and the hash the RequestSpec lists in styles for that key. The and, negate and or
 * methods only delegate to the interface defaults.
 */
package cn.zalleno.mapsdk.internal;

import app.map3.CacheEntry;
import app.map3.CacheKey;
import app.map3.RequestSpec;
import app.map3.RoadTileManager;

import java.util.Objects;

import java.util.function.Predicate;

public final class FeatureFilter implements Predicate {

    public final int kind;
    public final Object owner;
    public final Object other;

    public FeatureFilter(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.other = obj2;
    }

    @Override
    public final Predicate and(Predicate predicate) {
        int i = this.kind;
        return Predicate.super.and(predicate);
    }

    @Override
    public final Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicate.super.negate();
            default:
                return Predicate.super.negate();
        }
    }

    @Override
    public final Predicate or(Predicate predicate) {
        int i = this.kind;
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Kind 0 tests a tile key against two FeatureIndex indexes. Any other kind tests a CacheKey
        // against the tile cache.
        switch (this.kind) {
            case 0:
                Long l = (Long) obj;
                FeatureIndex locationSource = (FeatureIndex) this.owner;
                // Objects.equals treats two null lookups as equal, so a key absent from both
                // indexes passes.
                return Objects.equals(((FeatureIndex) this.other).index.get(l), locationSource.index.get(l));
            default:
                CacheKey cacheKey = (CacheKey) obj;
                RoadTileManager roadTileManager = (RoadTileManager) this.owner;
                CacheEntry entry = roadTileManager.tileCache.get(cacheKey.key);
                // A key with no cache entry passes, so this filter keeps uncached tiles.
                if (entry != null) {
                    // optString returns an empty string when contentHash is absent, and the empty
                    // case always fails below.
                    String contentHash = entry.json.optString("contentHash");
                    RequestSpec requestSpec = (RequestSpec) this.other;
                    // cached tiles are kept only while their hash matches the requested one
                    if (contentHash.isEmpty() || !contentHash.equals(requestSpec.styles.get(cacheKey.key))) {
                        return false;
                    }
                }
                return true;
        }
    }
}
