package app.navigation2;

import java.util.ArrayList;
import java.util.List;

/**
 * Route result holder; the constructor takes an ArrayList for items.
 */
public final class RouteData {
    public final List items;

    public final List extraItems;

    public final boolean flag;

    public RouteData(ArrayList items, List extraItems, boolean flag) {
        this.items = items;
        this.extraItems = extraItems;
        this.flag = flag;
    }
}
