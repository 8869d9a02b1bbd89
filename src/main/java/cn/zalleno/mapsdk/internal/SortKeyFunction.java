/*
 * Maps elements of several types to integer keys, one type per kind, and casts the argument
 * according to kind. Kinds 1 and 6 negate rank or priority, so higher values come first in
 * ascending order. The boolean kinds map the case listed first to 0.
 */
package cn.zalleno.mapsdk.internal;

import app.guidance.GuidanceStep;
import app.map3.CacheKey;

import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.function.ToIntFunction;

import org.maplibre.geojson.Feature;

public final class SortKeyFunction implements ToIntFunction {
    public SortKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object other) {
        switch (kind) {
            case 0:
                return ((TileBatch) other).refCount;
            case 1:
                return -((LabelCandidate) other).rank;
            case 2:
                // Non-deferred candidates get 0, so they come before deferred ones.
                return ((LabelCandidate) other).deferred ? 1 : 0;
            case 3:
                return ((ZallenoRouteStep) other).getGeometryIndex();
            case 4:
                // CRITICAL, ADVANCE and HANDOFF steps get 0 and every other phase gets 1, so those
                // three phases come first in ascending order.
                return ((NavStep) other).phase == NavPhase.CRITICAL ||
                        ((NavStep) other).phase == NavPhase.ADVANCE ||
                        ((NavStep) other).phase == NavPhase.HANDOFF ? 0 : 1;
            case 5:
                // Every feature must carry a numeric priority property.
                return ((Feature) other).getNumberProperty("priority").intValue();
            case 6:
                return -((Feature) other).getNumberProperty("priority").intValue();
            case 7:
                // Tiles with the roads style get 0, so they come before every other style.
                return ((CacheKey) other).style.equals("roads") ? 0 : 1;
            default:
                return ((GuidanceStep) other).pointIndex;
        }
    }

    public final int kind;
}
