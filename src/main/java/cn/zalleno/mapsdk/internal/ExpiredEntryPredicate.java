/*
 * Matches a map entry whose value, read as a Long, is at or below the threshold, so an entry equal
 * to the threshold also matches.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryPredicate implements Predicate {
    public final long threshold;

    public ExpiredEntryPredicate(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean test(Object entry) {
        long timestamp = (Long) ((Map.Entry) entry).getValue();
        return timestamp <= threshold;
    }
}
