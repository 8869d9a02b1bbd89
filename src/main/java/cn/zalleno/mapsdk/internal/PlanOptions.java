/*
 * Groups the route planning choices: toll and highway avoidance, a start flag and a raw step list.
 */
package cn.zalleno.mapsdk.internal;

import java.util.List;

public final class PlanOptions {
    public final boolean avoidTolls;
    public final boolean avoidHighways;
    public final boolean isStart;
    public final List steps;

    public PlanOptions(boolean avoidTolls, boolean avoidHighways, int priority, List steps) {
        this.avoidTolls = avoidTolls;
        this.avoidHighways = avoidHighways;
        // Only whether priority equals 0 is kept, so any nonzero priority gives the same options.
        this.isStart = priority == 0;
        // The list is stored as given, without a copy.
        this.steps = steps;
    }
}
