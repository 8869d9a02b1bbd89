/*
 * Holds one shared WeakHashMap whose entries vanish once their keys are garbage collected.
 */
package cn.zalleno.mapsdk.internal;

import java.util.WeakHashMap;

public abstract class WeakRegistry {
    public static final WeakHashMap cache = new WeakHashMap<>();
}
