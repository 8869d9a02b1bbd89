/*
 * The first get() on a thread without a set calls supplier.get(), so each thread holds its own
 * supplied value.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Supplier;

/**
 * Supplier-backed thread-local value.
 */
public final class SupplierThreadLocal extends ThreadLocal {
    public final Supplier supplier;

    public SupplierThreadLocal(HashMapSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public Object initialValue() {
        return supplier.get();
    }
}
