/*
 * Supplier that reads the cache's key and detail fields as lists at each get call and passes them
 * with the registry to buildFeatureSet, returning that result. Because the read happens at call
 * time, it uses the fields' current values, not those present at construction.
 */
package app.navigation2;

import app.offline.OfflineMapCache;

import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;

import java.util.List;
import java.util.function.Supplier;

public final class ListSupplier implements Supplier {
    public final CartographicLabelView engine;
    public final OfflineMapCache source;
    public final PoiStyleRegistry config;

    public ListSupplier(CartographicLabelView engine, OfflineMapCache source, PoiStyleRegistry config) {
        this.engine = engine;
        this.source = source;
        this.config = config;
    }

    @Override
    public final Object get() {
        OfflineMapCache cache = this.source;
        List primary = (List) cache.key;
        List buildings = (List) cache.detail;
        return engine.buildFeatureSet(primary, buildings, config);
    }
}
