package app.maps.core;

import java.util.function.DoublePredicate;

/** Matches values that are infinite or NaN. */
public final class FiniteDoublePredicate implements DoublePredicate {
    /**
     * Negated Double.isFinite: 1.0 gives false, NaN gives true.
     */
    @Override
    public final boolean test(double value) {
        return !Double.isFinite(value);
    }
}
