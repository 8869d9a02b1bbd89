/*
 * Function whose behaviour is set by a mode chosen at construction. Most modes ignore the argument
 * and return a new empty ArrayList, HashSet or LinkedHashSet, so each call gets its own
 * collection. Modes 5, 7 and 10 read from the argument instead: a Feature's key property, whether
 * its displayReason equals prefetched_name, or a Tile's key.
 */
package cn.zalleno.mapsdk.internal;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.maplibre.geojson.Feature;

import app.map3.Tile;

public final class KindFunction implements Function {
    public final int n;

    public KindFunction(int i) {
        this.n = i;
    }

    /**
     * Delegates to the interface's default composition; the mode has no effect on it.
     */
    public final Function andThen(Function function) {
        int i = this.n;
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        switch (n) {
            case 0:
                return new ArrayList<>();
            case 1:
                return new HashSet<>();
            case 2:
                return new HashSet<>();
            case 3:
                return new ArrayList<>();
            case 4:
                return new ArrayList<>();
            case 5:
                return ((Feature) obj).getStringProperty("key");
            case 6:
                return new LinkedHashSet<>();
            case 7:
                // displayReason must be present on the feature, because equals is called on the
                // property value itself.
                return ((Feature) obj).getStringProperty("displayReason").equals("prefetched_name");
            case 8:
                return new HashSet<>();
            case 9:
                return new ArrayList<>();
            case 10:
                return ((Tile) obj).tileKey;
            default:
                return new ArrayList<>();
        }
    }

    public final Function compose(Function function) {
        int i = this.n;
        return Function.super.compose(function);
    }
}
