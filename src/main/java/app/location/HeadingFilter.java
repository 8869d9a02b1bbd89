/*
 * Learns a steady offset between GPS course and the device's sensor yaw, and counts how long that
 * offset has stayed consistent. OrientationListener feeds setOrientation with yaw, pitch and roll
 * in degrees. addSample then pairs a course sample with the latest orientation, but only if that
 * orientation is recent and the sample is fast and accurate enough. stableCount grows while
 * successive offsets agree. It drops to zero on a rejected sample, or when the device tilts or
 * rolls sharply, since the old offset no longer holds.
 */
package app.location;

public final class HeadingFilter {

    public double yaw;

    public double pitch;

    public double roll;

    public double prevYaw;


    /**
     * Course of the last accepted sample, before the offset was applied.
     */
    public double inputYaw;

    /**
     * Latest course-minus-yaw offset in [0, 360); NaN after a tilt reset means there is no offset
     * to compare against.
     */
    public double smoothedYaw;


    public long lastUpdateMs;

    /**
     * Time of the last accepted sample, used to restart the count after a 2.5 s gap.
     */
    public long lastYawMs;

    /**
     * Number of consecutive accepted samples whose offsets agreed within 12 degrees; zero after
     * any rejection or tilt reset.
     */
    public int stableCount;


    /**
     * Smallest absolute angle between two headings, in [0, 180]; for example a=350, b=10 gives
     * (880 % 360) - 180 = -20, so 20.
     */
    public static double angleDifference(double a, double b) {
        return Math.abs(((a - b + 540.0) % 360.0) - 180.0);
    }

    /**
     * Accepts a sample only when orientation is no more than 250 ms older than timeMs. The sample
     * also needs speed of at least 2, accuracy in (0, 25], and course accuracy of 25 or less, or
     * not finite. Any other sample drops stableCount to zero.
     */
    public final void addSample(double course, double speed, double accuracy, double courseAccuracy, long timeMs) {

        if (timeMs - this.lastUpdateMs <= 250) {
            double currentYaw = this.yaw;
            if (!Double.isInfinite(currentYaw) && !Double.isNaN(currentYaw) && !Double.isInfinite(course) && !Double.isNaN(course) && !(speed < 2.0d) && !(accuracy > 25.0d) && !(accuracy <= 0.0d) && (Double.isInfinite(courseAccuracy) || Double.isNaN(courseAccuracy) || !(courseAccuracy > 25.0d))) {
                // Offset between the course and the device yaw, normalized to [0, 360)
                double offset = ((course - this.yaw) % 360.0 + 360.0) % 360.0;

                double previousSmoothed = this.smoothedYaw;

                // Count restarts at 1 with no prior offset, a jump of 12 degrees or more, or 2.5 s
                // or more since the last accepted sample; for example offsets 40 then 47 differ by
                // 7 and extend the run.
                if (Double.isInfinite(previousSmoothed) || Double.isNaN(previousSmoothed) || angleDifference(offset, this.smoothedYaw) >= 12.0d || timeMs - this.lastYawMs >= 2500) {
                    this.stableCount = 1;
                } else {
                    this.stableCount = this.stableCount + 1;
                }

                // The offset is replaced outright, not blended with the previous one.
                this.smoothedYaw = offset;
                this.prevYaw = this.yaw;
                this.inputYaw = course;
                this.lastYawMs = timeMs;
                return;

            }
        }

        // Reached for every rejected sample.
        this.stableCount = 0;
    }

    /**
     * Ignores the whole update if any angle is NaN or infinite. If the stored yaw is finite and
     * pitch or roll moved more than 15 degrees, the learned offset and count are discarded before
     * the new angles are stored.
     */
    public final void setOrientation(double yaw2, double pitch2, double roll2, long lastMs) {
        if (!Double.isInfinite(yaw2) && !Double.isNaN(yaw2)) {
            if (!Double.isInfinite(pitch2)) {
                if (!Double.isNaN(pitch2)) {
                    if (!Double.isInfinite(roll2)) {
                        if (!Double.isNaN(roll2)) {
                            double currentYaw = this.yaw;
                            if (!Double.isInfinite(currentYaw)) {
                                if (!Double.isNaN(currentYaw)) {
                                    if (angleDifference(pitch2, this.pitch) > 15.0d || angleDifference(roll2, this.roll) > 15.0d) {
                                        this.stableCount = 0;
                                        this.smoothedYaw = Double.NaN;
                                    }
                                }
                            }
                            this.yaw = yaw2;
                            this.pitch = pitch2;
                            this.roll = roll2;
                            this.lastUpdateMs = lastMs;
                        }
                    }
                }
            }
        }
    }
}
