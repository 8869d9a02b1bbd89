/*
 * Eases a camera bearing and an x/y position toward incoming samples. A NaN bearing means nothing
 * has been seen yet, so the first call snaps all state to the sample. Later calls with a newer
 * timestamp move bearing and position by exponential factors of the elapsed time. Calls with an
 * equal or older timestamp leave state unchanged and just return it.
 */
package cn.zalleno.mapsdk.internal;

/** Smooths heading and position samples over time. */
public final class CameraSmoother {
   public long lastUpdateMillis;
   public double targetBearing;
   public double smoothedX;
   public double smoothedY;
   public double bearing = Double.NaN;

   public final HeadingState update(double heading, double x, double y, long timeMillis) {
      double newHeading = heading;
      // A NaN or infinite heading falls back to the current bearing, or to 0 before the first
      // sample.
      if (Double.isInfinite(heading) || Double.isNaN(heading)) {
         if (!Double.isInfinite(this.bearing) && !Double.isNaN(this.bearing)) {
            newHeading = this.bearing;
         } else {
            newHeading = 0.0;
         }
      }

      if (!Double.isInfinite(this.bearing) && !Double.isNaN(this.bearing)) {
         long lastMillis = this.lastUpdateMillis;
         if (timeMillis > lastMillis) {
            double delta = angularDifference(newHeading, this.targetBearing);
            // Heading changes of 4 degrees or less keep the current target
            if (Math.abs(delta) > 4.0) {
               this.targetBearing = normalizedBearing(newHeading);
            }

            // Gaps are capped at 100 ms. After a 2 s gap the step uses 0.1 s, giving a bearing
            // factor of 1 − e^(−0.1/0.65) ≈ 0.14 and a position factor of 1 − e^(−0.1/0.45) ≈
            // 0.20.
            double seconds = Math.min(100L, timeMillis - lastMillis) / 1000.0;
            delta = angularDifference(this.targetBearing, this.bearing);
            delta = delta * -Math.expm1(-seconds / 0.65);
            // Turn rate is limited to 60 degrees per second
            delta = Math.max(-60.0 * seconds, Math.min(seconds * 60.0, delta));
            this.bearing = normalizedBearing(this.bearing + delta);
            double factor = -Math.expm1(-seconds / 0.45);
            this.smoothedX += (x - this.smoothedX) * factor;
            this.smoothedY += (y - this.smoothedY) * factor;
            this.lastUpdateMillis = timeMillis;
         }
      } else {
         this.bearing = normalizedBearing(newHeading);
         this.targetBearing = this.bearing;
         this.smoothedX = x;
         this.smoothedY = y;
         this.lastUpdateMillis = timeMillis;
      }

      return new HeadingState(this.bearing, this.smoothedX, this.smoothedY);
   }

   /** Signed difference in degrees, in the range [-180, 180). */
   private static double angularDifference(double firstBearing, double secondBearing) {
      double normalized = normalizedBearing(firstBearing - secondBearing);
      // Example: 350 and 10 give 340, then (340 + 180) mod 360 − 180 = −20, which is the shorter
      // turn.
      return normalizedBearing(normalized + 180.0) - 180.0;
   }

   private static double normalizedBearing(double degrees) {
      // Adding 360 before the second modulo brings negative input into [0, 360), so −30 becomes
      // 330.
      return (degrees % 360.0 + 360.0) % 360.0;
   }
}
