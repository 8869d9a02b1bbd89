/*
 * Request runner bound to one configuration; NavigationClient.initialize() executes it.
 */
package app.navigation4;

import app.maps.core.BaseRequest;
import app.maps.core.MapServiceClient;

public final class RouteCalculator extends BaseRequest {
   public RouteCalculator(MapServiceClient config) {
      super(config);
   }
}
