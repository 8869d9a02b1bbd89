// Stand-in for androidx.arch.core.internal.SafeIterableMap.Entry (renamed app.collect.Node): one
// entry of SafeMap's doubly linked list.
package app.collect;

import java.util.Map;

/**
 * Key and value are reassignable public fields here, unlike the library entry, where both are
 * final.
 */
public class Node implements Map.Entry {
    public Object key;
    public Object value;
    public Node next;
    public Node prev;

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Node)) return false;
        Node other = (Node) obj;
        return key.equals(other.key) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
