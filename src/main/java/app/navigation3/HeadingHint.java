package app.navigation3;

import java.util.List;

/**
 * Saved guidance position for a resumed journey: metres already travelled on the route, the time
 * of the fix it was taken from, and the cue keys already spoken.
 */
public final class HeadingHint {
    public final double travel;
    public final long fixTime;
    public final List<String> spoken;

    public HeadingHint(double travel, long fixTime, List<String> spoken) {
        this.travel = travel;
        this.fixTime = fixTime;
        this.spoken = spoken;
    }
}
