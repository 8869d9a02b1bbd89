/*
 * Receives Android location callbacks for one request and converts each Location through
 * LocationHolder.toFix. Results go to the ResultRelay only while this object is the holder's
 * active listener, so a replaced listener falls silent. A location that fails conversion becomes
 * error 4 with a rate-limited warning. Losing every listed provider becomes error 2.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;

public final class PlatformLocationListener implements LocationListener {
   public PlatformLocationListener(
           LocationHolder platform,
           LocationRequest request, ResultRelay callback) {
      holder = platform;
      thread = new HandlerThread("GeoTrack-platform");
      providers = new HashSet<>();
      Integer.toHexString(System.identityHashCode(this));
      this.request = request;
      this.callback = callback;
   }

   public final LocationHolder
           holder;
   public final LocationRequest request;
   public final ResultRelay callback;
   public final HashSet<String> providers;
   public final HandlerThread thread;
   public Handler handler;
public long lastWarnMs;
   public final void deliver(final LocationFix result) {
      // Checked again here because onProviderDisabled and the error path also deliver, and the
      // active listener may have changed.
      if (holder.activeListener != this) return;
      callback.deliverFix(result);
   }

   @Override
   public final void onLocationChanged(Location location) {
      if (holder.activeListener != this) return;
      int idle = Defaults.IDLE;
      try {
         deliver(LocationHolder.toFix(location));
      } catch (IllegalArgumentException exception) {
         exception.getMessage();
         int level = Defaults.IDLE;
         long now = SystemClock.elapsedRealtime();

         // Rejected fixes are logged at most every 5 s
         if (now - lastWarnMs >= 5000L) {
            lastWarnMs = now;
            Log.w("GeoTrack",
                    "Rejected platform fix: "
                            + exception.getMessage()
                            + ", provider="
                            + (location == null
                            ? "null"
                            : location.getProvider())
                            + ", elapsedAgeMs="
                            + (location == null
                            ? -1L
                            : (SystemClock.elapsedRealtimeNanos()
                            - location.getElapsedRealtimeNanos())
                            / 1_000_000L)
                            + ", wallAgeMs="
                            + (location == null
                            ? -1L
                            : System.currentTimeMillis()
                            - location.getTime()));
         }

         deliver(
                 LocationFix.error(
                         4,
                         exception.getMessage()));
      }
   }

   /**
    * Returns true as soon as one listed provider is enabled. A provider whose check throws counts
    * as disabled, and an empty set returns false.
    */
   public final boolean hasEnabledProvider() { for (String provider : providers) { try { if (holder.locationManager.isProviderEnabled(provider)) return true; } catch (RuntimeException ignored) {} } return false;
   }
   @Override public final void onStatusChanged(String provider, int status,
                                         Bundle extras) {}
   @Override public final void onProviderEnabled(String provider) {}
   @Override public final void onProviderDisabled(String provider) {
      // Reports an error only when no other listed provider remains enabled, so losing one of
      // several providers stays silent.
      if(holder.activeListener==this&&!hasEnabledProvider()) deliver(LocationFix.error(2,"Location providers disabled"));
   }
}
