/*
 * Holds a search total and an unmodifiable copy of the item list; construction copies element by
 * element and throws NullPointerException on any null item.
 */
package app.poi;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POI 搜索结果：总数和 POI 列表。
 */
public final class SearchResult {
    public final List items;
    public final int total;

    public SearchResult(ArrayList items, int total, ArrayList brandZones) {
        final ArrayList itemCopy = new ArrayList(items.size());
        for (Object item : items) {
            Objects.requireNonNull(item);
            itemCopy.add(item);
        }
        this.items = Collections.unmodifiableList(itemCopy);
        this.total = total;
        // brandZones gets the same null check, so a null zone also fails construction.
        final ArrayList zoneCopy = new ArrayList(brandZones.size());
        for (Object zone : brandZones) {
            Objects.requireNonNull(zone);
            zoneCopy.add(zone);
        }
        Collections.unmodifiableList(zoneCopy);
    }

}
