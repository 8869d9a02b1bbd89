/*
 * BooleanSupplier that marks a pending async result as stale: true when the holder's map is gone,
 * its style is no longer the one captured at creation, or the extra condition says so.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.BooleanSupplier;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

/** 判断异步回调是否已经属于旧地图或旧样式实例。 */
public final class StyleStaleCheck implements BooleanSupplier {
    public final CartographicLabelView holder;
    public final Style expectedStyle;
    public final BooleanSupplier extraCondition;

    public StyleStaleCheck(CartographicLabelView holder, Style expectedStyle, StyleImageTrimmer extraCondition) {
        this.holder = holder;
        this.expectedStyle = expectedStyle;
        this.extraCondition = extraCondition;
    }

    @Override
    public final boolean getAsBoolean() {
        MapLibreMap map = holder.map;
        // Styles are compared by identity, so any reloaded style counts as stale.
        return map == null || map.getStyle() != expectedStyle || extraCondition.getAsBoolean();
    }
}
