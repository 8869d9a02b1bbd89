/*
 * Tests cache keys for freshness at one fixed time; ViewportLoader.start uses it to ask whether
 * any loaded tile is still fresh.
 */
package app.map3;

import java.util.function.Predicate;

public final class FreshnessPredicate implements Predicate {
    public final RoadTileManager loader;
    public final long now;

    @Override
    public boolean test(Object freshness) {
        String string1 = (String) freshness;
        return loader.tileCache.isFresh(now, string1);
    }

    public FreshnessPredicate(RoadTileManager loader, long now) {
        this.loader = loader;
        this.now = now;
    }
}
