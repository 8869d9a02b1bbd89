/*
 * Initialization result; ClientCallback builds the route provider from config and passes
 * destinationName to onReady.
 */
package app.navigation4;

import app.maps.core.MapServiceClient;

public final class RouteRequest {
   public final String destinationName;
   public final MapServiceClient config;

   public RouteRequest(MapServiceClient config, String destinationName) {
      this.destinationName = destinationName;
      this.config = config;
   }
}
