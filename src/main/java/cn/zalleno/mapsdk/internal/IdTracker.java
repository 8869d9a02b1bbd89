/*
 * Keeps a set of ids to show: one current id, ids retained with no end, and ids that expire a set
 * time after retiring.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 跟踪当前 ID：距 lastTime 超过 30 秒时将其退役；退役的 ID 或被永久保留，
 * 或在退役 5 秒后过期。
 */
public final class IdTracker {

    public final HashSet<Long> retainedIds = new HashSet<>();
    public final HashMap<Long, Long> expiryTimes = new HashMap<>();

    public Long currentId;
    public long lastTime;
    public double weight = -1.0;

    public final HashSet<Long> collectActiveIds(long now) {
        // An idle current id is retired without retaining; with lastTime 0 and now 30000 it gets
        // expiry 35000.
        if (currentId != null && now - lastTime >= 30_000) {
            retire(now, false);
        }

        // An entry is dropped once now reaches its time exactly, so at now 35000 that id is
        // already gone.
        expiryTimes.entrySet().removeIf(e -> e.getValue() <= now);

        HashSet<Long> ids = new HashSet<>(retainedIds);
        ids.addAll(expiryTimes.keySet());
        if (currentId != null) ids.add(currentId);
        return ids;
    }

    /**
     * The first parameter is the retire time, not an id; colored keeps the current id with no end.
     */
    public final void retire(long id, boolean colored) {
        if (currentId != null) {
            if (colored) {
                retainedIds.add(currentId);
            } else {
                expiryTimes.put(currentId, id + 5_000);
            }
        }
        currentId = null;
        weight = -1;
    }
}
