/*
 * Holds location request settings with range-checked setters. LocationClient keeps this mutable
 * instance and works on copies from build(). build() revalidates every ranged value, so a field
 * assigned directly out of range fails there.
 */
package app.location;

import java.util.Objects;

public final class LocationRequest {
   public LocationRequest() {}
   public final void setInterval(long interval) {
      if (interval < 1_000L || interval > 3_600_000L) throw new IllegalArgumentException("Interval 1000–3600000 ms");
      this.interval = interval;
   }
   public final void setTimeout(long timeout) {
      if (timeout < 1_000L || timeout > 120_000L) throw new IllegalArgumentException("Timeout 1000–120000 ms");
      this.timeout = timeout;
   }
   public final void setCacheAge(long cacheAge) {
      if (cacheAge < 0L || cacheAge > 60_000L) throw new IllegalArgumentException("Cache age 0–60000 ms");
      this.cacheAge = cacheAge;
   }
   /**
    * singleFix forces retainFix on, so single-fix sessions stop after their first delivery;
    * retainFix alone leaves singleFix off. Also checked here: bestWindow 1000 to 10000 ms, maxAge
    * 1000 to 60000 ms, and accuracy positive and not NaN.
    */
   public final LocationRequest build() {
      LocationRequest request = new LocationRequest();
      if (!(request.retainFix = retainFix)) request.singleFix = false;
      request.setInterval(interval); request.setTimeout(timeout);
      request.useSensors = useSensors; request.trackMotion = trackMotion; request.enableHeading = enableHeading; request.accuracyPriority = Objects.requireNonNull(accuracyPriority);
      if (request.singleFix = singleFix) request.retainFix = true;
      request.useCache = useCache; request.setCacheAge(cacheAge);
      if (bestWindow < 1_000L || bestWindow > 10_000L) throw new IllegalArgumentException("Best window 1000–10000 ms");
      request.bestWindow = bestWindow;
      request.resolveAddress = resolveAddress;
      if (Float.isNaN(accuracy) || accuracy <= 0f) throw new IllegalArgumentException("Accuracy must be positive");
      request.accuracy = accuracy;
      if (maxAge < 1_000L || maxAge > 60_000L) throw new IllegalArgumentException("Location age 1000–60000 ms");
      request.maxAge = maxAge;
      return request;
   }
   public LocationPriority accuracyPriority = LocationPriority.Hight_Accuracy;
   public boolean singleFix, useCache, resolveAddress;
   public long cacheAge = 10_000L, bestWindow = 3_000L, maxAge = 10_000L;
   /**
    * Infinite sets no limit here, but the client's filter still caps accepted fixes at 2000 m.
    */
   public float accuracy = Float.POSITIVE_INFINITY;
   public boolean enableHeading=false;
   public boolean retainFix, useSensors = true, trackMotion = true;
   public long interval = 2_000L, timeout = 15_000L;
}
