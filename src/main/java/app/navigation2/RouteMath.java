/*
 * Static helpers for a fragment's navigation code. They project coordinates as scaled offsets from
 * a reference point, join strings, look up a view model, and throw a ClassCastException when a
 * value is not null.
 */
package app.navigation2;

import androidx.fragment.app.Fragment;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.List;

import p0.l_2;
import p0.y_2;
import w0.a_2;

public abstract class RouteMath {
    /**
     * The parameter `lat` is the reference point, and the result is its longitude difference times
     * `scale`: reference 116.0, lng 116.5 and scale 2 give 1.0.
     */
    public static double longitudeScaled(ZallenoLatLng lat, double lng, double scale) {
        return (lng - lat.getLongitude()) * scale;
    }

    /**
     * Like longitudeScaled but on latitude, with `offset` added after scaling, so a difference of
     * 0.5, scale 2 and offset 10 give 11.0.
     */
    public static double latitudeScaledOffset(ZallenoLatLng lat, double lng, double scale, double offset) {
        return scale * (lng - lat.getLatitude()) + offset;
    }

    /**
     * `index` counts from the end, so 1 returns the last element, while 0 or a value above the
     * size throws IndexOutOfBoundsException.
     */
    public static Object fromEnd(List<?> list, int index) {
        return list.get(list.size() - index);
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendLong(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * The fragment is appended through its toString, and a null fragment appends "null".
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Writes into the builder it is given and returns the builder's whole content, not just the
     * two added strings.
     */
    public static String appendBoth(StringBuilder builder, String first,
                                    java.lang.String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static y_2 obtainViewModel(l_2 provider,
                                      Class<?> modelClass) {
        return provider.c(new a_2(modelClass));
    }

    /**
     * Here `lng2` is the scale factor, so the result is (lng - reference longitude) * lng2 +
     * offset.
     */
    public static double longitudeScaledOffset(ZallenoLatLng lat, double lng, double lng2, double offset) {
        return (lng - lat.getLongitude()) * lng2 + offset;
    }

    public static String concatStrings(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    /**
     * A null value passes, and any other value throws ClassCastException.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
