package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two lookup maps and a list, stamped with their creation time.
 */
public final class CacheSnapshot {
    public final Map byId;
    public final Map byName;
    public final List items;
    /**
     * A monotonic stamp from construction, usable for age checks but not as wall-clock time.
     */
    public final long createdNanos = System.nanoTime();

    public CacheSnapshot(HashMap byId, HashMap byName, ArrayList items) {
        // The maps and list are stored as passed.
        this.byId = byId;
        this.byName = byName;
        this.items = items;
    }
}
