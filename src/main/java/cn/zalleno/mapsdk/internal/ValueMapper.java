/*
 * Function that returns the formatter's bitmap at the fixed scale regardless of its argument's
 * content; andThen and compose defer to the interface defaults.
 */
package cn.zalleno.mapsdk.internal;


import java.util.function.Function;

public final class ValueMapper implements Function {
    public final BuildingIcon formatter;
    public final float scale;

    public ValueMapper(BuildingIcon formatter, float scale) {
        this.formatter = formatter;
        this.scale = scale;
    }

    public final Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object value) {
        // A non-String input still throws ClassCastException here.
        String query = (String) value;
        return formatter.toBitmap(scale);
    }

    public final Function compose(Function function) {
        return Function.super.compose(function);
    }
}
