/*
 * Acts as a multi-role callback object. create() builds a new empty collection whose kind comes
 * from the type code fixed at construction. getOrder and isSelected read fields of a TileResult.
 * The navigation and selection callbacks only read type, and canSelect refuses every item.
 */
package app.navigation4;

import java.util.concurrent.ConcurrentHashMap;

import app.collections.CollectionListener;
import app.collections.ObjectSet;
import app.guidance.RouteSummary;
import app.maps.core.ServiceException;
import app.route2.RouteResult;
import app.selection.SelectionHandler;
import app.selection.SelectionItem;
import app.tiles.TileResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

/** Creates collection implementations needed by the data model. */
public final class CollectionFactory implements NavigationListener, SelectionHandler, CollectionListener {
    /**
     * Identifies the collection implementation.
     *
     * <p>5 TreeSet, 6 LinkedHashSet, 7 ArrayDeque, 8 ArrayList, 9 ConcurrentSkipListMap,
     * 10 ConcurrentHashMap, 11 TreeMap, 12 LinkedHashMap, otherwise ObjectSet.
     */
    public final int type;

    /**
     * Because type is final, every create() call on one instance yields the same kind of
     * collection.
     */
    public CollectionFactory(int type) {
        this.type = type;
    }

    private void reset() {}

    private void clearState() {}

    private void onRequest(ServiceException failure) {}

    private void onResponse2(ServiceException failure) {}

    private void onMatch(RouteResult trackId) {}

    private void onMatchResult(RouteResult trackId) {}

    private void onLocation(RouteSummary trackId) {}

    private void onLocationResult(RouteSummary trackId) {}

    private void onStop2() {}

    private void onStart() {}

    private void onError(String trackId) {}

    private void onWarning(String trackId) {}

    @Override
    public void onReset() {
        int type = this.type;
    }

    @Override
    public void onDeviceError(String trackId) {
        int type = this.type;
    }

    @Override
    public void onSelect(SelectionItem item, boolean selected) {}

    /**
     * Returns false for every item, so no item is ever accepted for selection through this
     * handler.
     */
    @Override
    public boolean canSelect(SelectionItem item) {
        return false;
    }

    @Override
    public void onMatched(RouteResult trackId) {
        int type = this.type;
    }

    @Override
    public void onLocationUpdate(RouteSummary trackId) {
        int type = this.type;
    }

    /**
     * The argument must be a TileResult; any other object makes the cast throw ClassCastException.
     */
    public int getOrder(Object ref) {
        return ((TileResult) ref).order;
    }

    @Override
    public Object create() {
        // Each call returns a new instance. For example, type 9 gives a ConcurrentSkipListMap. Any
        // code outside 5–12, including 0 or negatives, falls to ObjectSet(true).
        return switch (type) {
            case 5 -> new TreeSet();
            case 6 -> new LinkedHashSet();
            case 7 -> new ArrayDeque();
            case 8 -> new ArrayList();
            case 9 -> new ConcurrentSkipListMap();
            case 10 -> new ConcurrentHashMap();
            case 11 -> new TreeMap();
            case 12 -> new LinkedHashMap();
            default -> new ObjectSet(true);
        };
    }

    /**
     * Same cast rule as getOrder: a non-TileResult argument throws ClassCastException.
     */
    public boolean isSelected(Object ref) {
        return ((TileResult) ref).selected;
    }

    @Override
    public void onResponse(ServiceException trackId) {
        int type = this.type;
    }

    @Override
    public void onStop() {
        int type = this.type;
    }
}
