/*
 * Passes each timestamp it receives to the navigation hub's onBuildingAction, looking up the hub
 * through the bridge callback's owner on every call instead of keeping a reference.
 */
package cn.zalleno.mapsdk.internal;

import app.navigation2.BridgeCallback;
import app.route.NavigationHub;

import java.util.function.LongConsumer;

public final class TimestampConsumer implements LongConsumer {
    public final BridgeCallback target;

    public TimestampConsumer(BridgeCallback target) {
        this.target = target;
    }

    @Override
    public void accept(long timestamp) {
        NavigationHub hub = this.target.owner.navigationHub;
        hub.getClass();
        hub.onBuildingAction(timestamp);
    }
}
