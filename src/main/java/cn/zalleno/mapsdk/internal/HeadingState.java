/*
 * Immutable heading with two extra values; the heading is wrapped into the range 0 up to 360, so
 * -90 is stored as 270.
 */
package cn.zalleno.mapsdk.internal;

public final class HeadingState {
    public final double heading;
    public final double secondValue;
    public final double thirdValue;

    public HeadingState(double heading, double secondValue, double thirdValue) {
        this.heading = ((heading % 360) + 360) % 360;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }
}
