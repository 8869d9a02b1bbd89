/*
 * Performs one tick of simulated driving, posted on the client's main handler. It exits when the
 * client is closed, sequence no longer equals routeVersion, or navigation has stopped. Otherwise
 * it advances to elapsed seconds × speedKmh/3.6 metres, clamped to the route length, and reposts
 * itself every 500 ms until that length is reached. For example, 9 s at 40 km/h is 100 m.
 */
package app.navigation4;

import android.os.SystemClock;

import app.navigation3.Navigator;

import java.util.List;

public final class SimulationTicker implements Runnable {
   public final NavigationClient client;
   public final long sequence;
   public final long startTime;
   public final List route;
   public final double[] distances;

   public SimulationTicker(NavigationClient client, long sequence, long startTime, List route, double[] distances) {
      this.client = client;
      this.sequence = sequence;
      this.startTime = startTime;
      this.route = route;
      this.distances = distances;
   }

   public final void run() {
      NavigationClient client = this.client;
      if (!client.closed) {
         if (this.sequence == client.routeVersion) {
            Navigator navigator = client.navigator;
            navigator.ensureActive();
            if (navigator.navigating) {
               // Total elapsed time is multiplied by the current speedKmh, so changing speedKmh
               // mid-run rescales the distance already covered as well as future motion.
               double traveled = (double)(SystemClock.elapsedRealtime() - this.startTime) / 1000.0D * (double)client.speedKmh / 3.6D;
               double[] distances = this.distances;
               traveled = Math.min(traveled, distances[distances.length - 1]);
               client.moveAlongRoute(this.route, this.distances, traveled);
               // The final tick lands exactly on the last vertex and does not repost.
               if (traveled < this.distances[this.distances.length - 1]) {
                  client.handler.postDelayed(this, 500L);
               }

            }
         }
      }
   }
}
