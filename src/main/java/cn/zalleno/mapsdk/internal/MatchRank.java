package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Kind 0 gives 0 when the segment key equals operand, otherwise 1. Kind 1 gives 0 when the key is
 * in the operand map. Otherwise: 0 for a flagged catalog entry, 1 for unflagged, 2 for absent.
 */
public final class MatchRank implements ToIntFunction {
    public final int kind;
    public final Object operand;

    public MatchRank(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final int applyAsInt(Object arg) {
        switch (this.kind) {
            case 0:
                RouteSegment edge = (RouteSegment) arg;
                return edge.key.equals((String) this.operand) ? 0 : 1;
            case 1:
                return ((Map) this.operand).containsKey(((RouteSegment) arg).key) ? 0 : 1;
            default:
                FeatureStore.FeatureEntry entry = (FeatureStore.FeatureEntry) arg;
                return ((FeatureStore.FeatureCatalog) this.operand).entries.containsKey(entry.id) ? entry.flagged ? 0 : 1 : 2;
        }
    }
}
