package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Kind 0 gives 0 when the segment key equals operand, otherwise 1. Kind 1 gives 0 when the key is
 * in the operand map. Otherwise: 0 for an active tile on the route, 1 for one off it, 2 for absent.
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
                LabelCandidate edge = (LabelCandidate) arg;
                return edge.id.equals((String) this.operand) ? 0 : 1;
            case 1:
                return ((Map) this.operand).containsKey(((LabelCandidate) arg).id) ? 0 : 1;
            default:
                app.map3.CacheKey entry = (app.map3.CacheKey) arg;
                return ((app.map3.RoadTileManager) this.operand).activeTiles.containsKey(entry.key) ? entry.intersectsRoute ? 0 : 1 : 2;
        }
    }
}
