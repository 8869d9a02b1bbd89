// Stand-in for androidx.arch.core.internal.SafeIterableMap.ListIterator (renamed
// app.collect.EntryIterator): walks SafeMap's entries from start to end, ascending (kind 0) or
// descending (kind 1), and stays valid when entries are removed during the walk.
package app.collect;

import java.util.Iterator;

public class EntryIterator extends SafeMapListener implements Iterator {
    public final int kind;
    public Node next;
    public Node end;

    public EntryIterator(Node start, Node end, int kind) {
        this.next = start;
        this.end = end;
        this.kind = kind;
    }

    private Node forward(Node node) {
        return kind == 0 ? node.next : node.prev;
    }

    private Node backward(Node node) {
        return kind == 0 ? node.prev : node.next;
    }

    private Node nextNode() {
        if (next == end || end == null) return null;
        return forward(next);
    }

    @Override
    public void onEntryRemoved(Node node) {
        if (end == null && next == null) return;
        if (end == node && node == next) {
            next = null;
            end = null;
        }
        if (end == node) end = backward(end);
        if (next == node) next = nextNode();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        Node result = next;
        next = nextNode();
        return result;
    }
}
