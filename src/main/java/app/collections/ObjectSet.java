/*
 * A Set backed by a LinkedHashSet when ordered, else a HashSet. AbstractSet builds contains and
 * remove on the iterator, and add passes through, returning false for a duplicate.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** A set of objects; ordered keeps the insertion order. */
public final class ObjectSet extends AbstractSet<Object> {
    public final Set<Object> items;

    public ObjectSet(boolean ordered) {
        items = ordered ? new LinkedHashSet<>() : new HashSet<>();
    }

    @Override
    public boolean add(Object item) {
        return items.add(item);
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
