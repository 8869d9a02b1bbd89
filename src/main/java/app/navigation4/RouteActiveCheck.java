/*
 * Returns true only while the fix is fresh, voiceText still equals routeKey and traveled distance
 * is within 1 m past the route's cumulative distance at index. Objects.equals treats two nulls as
 * equal. Example: cumulative 300 allows up to 301.
 */
package app.navigation4;

import java.util.Objects;

import java.util.function.BooleanSupplier;

/** Checks that navigation still follows the same route. */
public final class RouteActiveCheck implements BooleanSupplier {
    public final WalkingNavigator navigator;
    public final String routeKey;
    public final int index;

    public RouteActiveCheck(WalkingNavigator navigator, String routeKey, int index) {
        this.navigator = navigator;
        this.routeKey = routeKey;
        this.index = index;
    }

    @Override
    public final boolean getAsBoolean() {
        WalkingNavigator voice = navigator;
        return voice.hasFreshFix()
                && Objects.equals(voice.voiceText, routeKey)
                && voice.status.traveledMeters
                        <= voice.routeSummary.cumulativeDistanceAt(index) + 1.0;
    }
}
