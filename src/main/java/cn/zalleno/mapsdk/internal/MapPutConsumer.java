package cn.zalleno.mapsdk.internal;


import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Copies entries into the target map: mode 0 stores each entry's integer value, other modes add JSON objects without replacing existing keys. */
public final class MapPutConsumer implements BiConsumer {
    public final int mode;
    public final Map target;

    public MapPutConsumer(HashMap map, int mappingMode) {
        mode = mappingMode;
        target = map;
    }

    @Override
    public final void accept(Object keyObject, Object valueObject) {
        int mode = this.mode;
        String key = (String) keyObject;
        switch (mode) {
            case 0:
                BitmapEntry entry = (BitmapEntry) valueObject;
                Integer oldEntryValue = entry.value;
                target.put(key, oldEntryValue);
                return;
            default:
                JSONObject value = (JSONObject) valueObject;
                target.putIfAbsent(key, value);
        }
    }
}
