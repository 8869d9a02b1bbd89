/*
 * Hands out a new, empty raw HashMap on every get call.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.function.Supplier;

public final class HashMapSupplier implements Supplier {
    @Override
    public final Object get() {
        return new HashMap();
    }
}
