/*
 * Takes zoom level changes and redraws the arrow toward the destination at the new zoom, but only
 * when the fragment is not paused or navigating and a destination is set.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;


import java.util.function.DoubleConsumer;

public final class ZoomConsumer implements DoubleConsumer {
    public final NavigationFragment map;

    public ZoomConsumer(NavigationFragment map) {
        this.map = map;
    }

    @Override
    public final void accept(double zoom) {
        // While navigating or paused, zoom changes leave the arrow as it is.
        if (!map.paused && !map.isNavigating) {
            ZallenoLatLng destination = map.destinationLatLng;
            if (destination != null) {
                map.updateNavigationArrow(destination, (float) zoom);
            }
        }
    }

    /**
     * Only delegates to the interface's default implementation.
     */
    public final DoubleConsumer andThen(DoubleConsumer consumer) {
        return DoubleConsumer.super.andThen(consumer);
    }
}
