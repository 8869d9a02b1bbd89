/*
 * Returns a new PriorityQueue ordered by the comparator; null means natural ordering.
 */
package app.collections;

import java.util.Comparator;
import java.util.PriorityQueue;

/** Creates priority queues. */
public final class QueueFactory {
    private QueueFactory() {
    }

    public static PriorityQueue create(Comparator comparator) {
        return new PriorityQueue(comparator);
    }
}
