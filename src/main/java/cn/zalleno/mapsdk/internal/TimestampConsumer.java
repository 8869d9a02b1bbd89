package cn.zalleno.mapsdk.internal;

import handlers.NavigationHostAdapter;
import navigation.HubUpdater;
import app.route.NavigationHub;

import java.util.function.LongConsumer;

public final class TimestampConsumer implements LongConsumer {
    public final NavigationHost target;

    public TimestampConsumer(NavigationHostAdapter target) {
        this.target = target;
    }

    @Override
    public void accept(long timestamp) {
        // The constructor only accepts NavigationHostAdapter, so this cast holds.
        NavigationHub hub = ((NavigationHostAdapter) this.target).controller.navigationHub;
        // Throws NullPointerException before the update if the hub is null.
        hub.getClass();
        HubUpdater.update(hub, timestamp);
    }
}
