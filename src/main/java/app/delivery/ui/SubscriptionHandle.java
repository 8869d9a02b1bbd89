package app.delivery.ui;

import app.input.CallbackDispatcher;
import app.location.LocationClient;

import cn.zalleno.mapsdk.internal.MarkerArt;

import java.util.LinkedHashSet;

// Removes itself from the registry when closed; once the last handle is gone, the registry's categories
// are stopped. Must be called on the main thread; closing twice has no effect.
public final class SubscriptionHandle implements AutoCloseable {
    /**
     * Set on the first close, so the removal and the stop happen at most once per handle.
     */
    public boolean closed;
    public final MarkerArt registry;
    public final CallbackDispatcher listener;

    public SubscriptionHandle(MarkerArt registry, CallbackDispatcher listener) {
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public void close() {
        MarkerArt.assertMainThread();
        if (closed) return;
        closed = true;
        ((LinkedHashSet) registry.aliases).remove(this);
        // Stops only when this removal leaves the set empty; while other handles remain, the
        // categories keep running.
        if (((LinkedHashSet) registry.aliases).isEmpty()) ((LocationClient) registry.categories).stop();
    }
}
