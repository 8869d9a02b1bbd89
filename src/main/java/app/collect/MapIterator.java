/*
 * Walks a SafeMap's Node chain from head, returning each Node from next(); started makes the next
 * call begin at head again.
 */
package app.collect;

import java.util.Iterator;

/**
 * 支持安全删除条目的有序 Map 迭代器，相当于 Java LinkedHashMap 的迭代语义。
 */
public final class MapIterator extends SafeMapListener implements Iterator {
    public final SafeMap list;
    public Node next;
    public boolean started;

    public MapIterator(SafeMap list) { this.list = list; started = true; }

    @Override
    public void onEntryRemoved(Node node) {
        // If the current node is being removed, step back to its predecessor so next() resumes at
        // the successor; removing the head resets to a fresh start.
        if (node == next) started = (next = next.prev) == null;
    }

    @Override
    public boolean hasNext() { return started ? list.head != null : next != null && next.next != null; }

    @Override
    public Object next() {
        if (started) {
            started = false;
            next = list.head;
        } else {
            next = next != null ? next.next : null;
        }
        return next;
    }
}
