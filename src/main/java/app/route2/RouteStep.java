/*
 * One route step: its distance, the index where it starts in the route path, and an instruction
 * that requestRoute sets afterwards, left empty when the response has none.
 */
package app.route2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteStep {
    public final double distance;
    public final int startIndex;
    public String instruction = "";

    public RouteStep(double distance, int startIndex, List list) {
        this.distance = distance;
        this.startIndex = startIndex;
        Collections.unmodifiableList(new ArrayList(list));
    }
}
