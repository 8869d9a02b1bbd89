package cn.zalleno.mapsdk.internal;

/**
 * Compass state of HeadingSensorListener: the last gyroscope and magnetometer headings with their
 * times, the end of the settling period after a reseed, and when the gyroscope last turned.
 */
public final class CompassFilter {
    public double gyroHeading;
    public double compassHeading;
    public long lastCompassTime;
    public long lastGyroTime;
    public long settleUntil;
    public long lastGyroTurnTime;

    /**
     * NaN headings make the next readings reseed instead of following old values.
     */
    public void reset() {
        gyroHeading = Double.NaN;
        compassHeading = Double.NaN;
        lastCompassTime = 0;
        lastGyroTime = 0;
        settleUntil = 0;
        lastGyroTurnTime = 0;
    }
}
