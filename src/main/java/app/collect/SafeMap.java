/*
 * Keeps entries in a doubly linked Node chain with head, tail and size, plus a weakly keyed
 * registry of SafeMapListener objects. iterator() registers each new EntryIterator there, and
 * remove() notifies every registered listener before unlinking, so iterators can step back while
 * the removed node's links are still intact. equals, hashCode and toString all walk the chain
 * through iterator(), so each of those calls also registers a listener.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 支持迭代中安全删除条目的有序链表 Map。
 */
public class SafeMap implements Iterable {
    /**
     * 弱引用注册表保存迭代器等辅助对象，避免监听器集合反向持有业务对象导致泄漏。
     */
    public final WeakHashMap listeners;
    public int size;
    public Node head;
    public Node tail;

    public SafeMap() { listeners = new WeakHashMap(); size = 0; }

    /**
     * 从头按键查找条目，找不到时返回 null。
     */
    public Node findEntry(Object key) {
        Node node = head;
        while (node != null && !node.key.equals(key)) node = node.next;
        return node;
    }

    /**
     * 移除条目并通知已注册的迭代器，返回被移除的值。
     */
    public Object remove(Object key) {
        final Node removed = findEntry(key);
        if (removed == null) return null;
        size--;
        // Registry keys are cast to SafeMapListener, so any other kind of key would throw
        // ClassCastException here.
        if (!listeners.isEmpty()) for (Object node : listeners.keySet()) ((SafeMapListener) node).onEntryRemoved(removed);
        final Node previous = removed.prev;
        final Node next = removed.next;
        if (previous != null) previous.next = next; else head = next;
        // Example: removing the only node leaves head and tail both null.
        if (removed.next != null) removed.next.prev = previous; else tail = previous;
        removed.next = null;
        removed.prev = null;
        return removed.value;
    }

    @Override
    /**
     * 条目数相同且按顺序逐个相等时才相等。
     */
    public final boolean equals(Object value) {
        if (value == this) return true;
        else if (!(value instanceof SafeMap)) return false;
        final SafeMap other = (SafeMap) value;
        if (size != other.size) return false;
        final Iterator iterator = iterator();
        final Iterator otherIterator = other.iterator();
        while (iterator.hasNext() && otherIterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final Object otherEntry = otherIterator.next();
            if (entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry)) return false;
        }
        // Sizes already matched, so this returns true only when both walks finish together and no
        // pair differed.
        return !(iterator.hasNext() || otherIterator.hasNext());
    }

    @Override
    /**
     * 根据对象中的实际状态计算哈希值，供基于哈希的集合保持稳定查找。
     */
    public final int hashCode() {
        int result = 0;
        for (final Iterator iterator = iterator(); iterator.hasNext(); ) result += ((Map.Entry) iterator.next()).hashCode();
        return result;
    }

    @Override
    public final Iterator iterator() {
        final EntryIterator iterator = new EntryIterator(head, tail, 0);
        // The registry holds the iterator only weakly, so it drops out once the caller stops
        // referencing it.
        listeners.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Override
    /**
     * 以 [条目, 条目] 的形式列出全部条目。
     */
    public final String toString() {
        final StringBuilder builder = new StringBuilder("[");
        for (final Iterator iterator = iterator(); iterator.hasNext(); ) {
            builder.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
