/*
 * Returns true only while the navigator has a fresh fix and traveledMeters has not passed
 * threshold. For example, with threshold 500, 480 m gives true and 501 m gives false.
 */
package app.navigation4;

import java.util.function.BooleanSupplier;

/** Checks whether the rider is close enough to schedule playback. */
public final class RemainingDistanceCheck implements BooleanSupplier {
    public final WalkingNavigator navigator;
    public final double threshold;

    public RemainingDistanceCheck(WalkingNavigator navigator, double threshold) {
        this.navigator = navigator;
        this.threshold = threshold;
    }

    @Override
    public final boolean getAsBoolean() {
        WalkingNavigator voice = navigator;
        return voice.hasFreshFix() && voice.status.traveledMeters <= threshold;
    }
}
