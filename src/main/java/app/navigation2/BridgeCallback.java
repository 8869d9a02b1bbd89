/*
 * Pairs the navigation fragment with a map layer type so that later tasks can reach both; it
 * defines no methods.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MarkerInterface;

// 桥接回调，保存地图页面及其图层类型
public final class BridgeCallback implements MarkerInterface {
    public final NavigationFragment owner;
    public final MapLayerType listener;

    public BridgeCallback(NavigationFragment owner, MapLayerType listener) {
        this.owner = owner;
        this.listener = listener;
    }
}
