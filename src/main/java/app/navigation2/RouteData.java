package app.navigation2;

import java.util.ArrayList;
import java.util.List;

/**
 * A place search result: the POIs found (segments), the name matches (nodes) and whether the
 * parent area went unmatched (complete). The constructor takes an ArrayList for segments.
 */
public final class RouteData {
    public final List segments;

    public final List nodes;

    public final boolean complete;

    public RouteData(ArrayList segments, List nodes, boolean complete) {
        this.segments = segments;
        this.nodes = nodes;
        this.complete = complete;
    }
}
