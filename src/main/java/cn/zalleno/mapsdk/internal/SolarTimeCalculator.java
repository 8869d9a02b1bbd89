/*
 * Computes the start and end of daylight around a given instant at a position from the mean
 * anomaly, ecliptic longitude and solar declination, and records in status whether that instant is
 * day (0) or not (1). Results are written to mutable fields, so the shared instance holds only the
 * answer from the latest call.
 */
package cn.zalleno.mapsdk.internal;

public final class SolarTimeCalculator {
    private static final double DBL_2PI = Math.PI * 2;
    public static SolarTimeCalculator instance;
    public int status;
    public long sunriseTime;
    public long sunsetTime;

    public void computeSunTimes(double latitude, double longitude, long timestampMs) {
        // 2000-01-01 12:00 UTC
        long JANUARY_1_2000_MS = 946728000000L;

        // Days elapsed since the reference instant.
        float natural_day = (timestampMs - JANUARY_1_2000_MS) / 8.64E07F;
        float M = 0.01720197F * natural_day + 6.24006F;
        double L = M + 0.03341960161924362 * Math.sin(M) + 0.00034906598739326 * Math.sin(M * 2) + 5.236000106378924E-6 * Math.sin(M * 3) + 1.796593063 + Math.PI;
        // Longitude offset of solar noon as a fraction of a day; positive (eastern) longitudes
        // move the transit earlier.
        double J = -longitude / 360.0;
        // Solar transit, in days from the reference instant: the nearest whole day, plus the
        // longitude offset, plus equation-of-time corrections.
        double solarTransit = Math.round(natural_day - 9.0E-4f - J) + 9.0E-4f + J + 0.0053 * Math.sin(M) + ((-0.0069) * Math.sin(2.0 * L));
        double sin = Math.sin(L) * Math.sin(0.4092797040939331);

        double declination = Math.asin(sin);

        double latitudeRad = 0.01745329238474369 * latitude;
        // -0.10471975803375244 rad: the sun 6 degrees below the horizon
        double cosHourAngle = (Math.sin(-0.10471975803375244) - Math.sin(latitudeRad) * Math.sin(declination))
                / (Math.cos(latitudeRad) * Math.cos(declination));

        // A cosine at or above 1 means the sun never rises to the threshold that day: night all
        // day, status 1, no times. At or below -1 it never sinks below the threshold: status 0.
        if (cosHourAngle >= 1.0) {
            this.status = 1;
            this.sunriseTime = -1;
            this.sunsetTime = -1;
        } else if (cosHourAngle <= -1.0) {
            this.status = 0;
            this.sunriseTime = -1;
            this.sunsetTime = -1;
        } else {
            // Half the length of the day as a fraction of a day; for example, an acos of π/2 gives
            // 0.25, which places the two times 6 hours either side of the transit.
            double hourAngle = (float) (Math.acos(cosHourAngle) / DBL_2PI);
            this.sunriseTime = JANUARY_1_2000_MS + Math.round(8.64E07 * (solarTransit - hourAngle));
            this.sunsetTime = JANUARY_1_2000_MS + Math.round(8.64E07 * (solarTransit + hourAngle));
            // sunsetTime is the later of the two, since it adds the hour angle. Status is 0 only
            // strictly between sunriseTime and sunsetTime.
            if (sunriseTime < timestampMs && sunsetTime > timestampMs) {
                this.status = 0;
            } else {
                this.status = 1;
            }
        }
    }
}
