/*
 * Keeps the caller's LinkedHashMap itself, so later changes appear in values.
 */
package cn.zalleno.mapsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ValueHolder {
    public final Map values;

    public ValueHolder(LinkedHashMap m) {
        this.values = m;
    }
}
