package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/** Plans a route to the destination; the bearing may be null. */
public interface RouteProvider {
    /**
     * A null bearing means no usable heading. setDestination only passes bearings in [0,360).
     */
    ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng destination, Float bearing);
}
