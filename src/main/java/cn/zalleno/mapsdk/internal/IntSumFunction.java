/*
 * Raw BiFunction that adds two Integer arguments as int, so apply(2, 3) returns 5, and a sum past
 * Integer.MAX_VALUE wraps negative.
 */
package cn.zalleno.mapsdk.internal;


import java.util.function.BiFunction;
import java.util.function.Function;

public final class IntSumFunction implements BiFunction {
    @Override // java.util.function.BiFunction
    public final BiFunction andThen(Function function) {
        return BiFunction.super.andThen(function);
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        int first = (Integer) obj;
        return ((Integer) obj2).intValue() + first;
    }
}
