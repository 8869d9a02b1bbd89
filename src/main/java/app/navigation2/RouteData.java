package app.navigation2;

import java.util.ArrayList;
import java.util.List;

/**
 * A place search result: the POIs found, the name matches and whether the parent area went
 * unmatched. The constructor takes an ArrayList for pois.
 */
public final class RouteData {
    public final List pois;

    public final List nameMatches;

    public final boolean parentUnmatched;

    public RouteData(ArrayList pois, List nameMatches, boolean parentUnmatched) {
        this.pois = pois;
        this.nameMatches = nameMatches;
        this.parentUnmatched = parentUnmatched;
    }
}
