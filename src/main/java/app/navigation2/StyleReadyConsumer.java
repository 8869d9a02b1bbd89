/*
 * Receives a Boolean readiness result and forwards it first to a StyleCallback and then to a
 * BiConsumer listener. It does so only while the captured request id is still current and the
 * map's style is the same Style instance captured at construction.
 */
package app.navigation2;


import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;

public final class StyleReadyConsumer implements Consumer {
    public final RouteLoader sourceProvider;
    public final long field;
    public final Style onVisible;
    public final StyleCallback value;
    public final BiConsumer toggler;

    public StyleReadyConsumer(RouteLoader mapLoader, long requestId, Style style, StyleCallback mapStyleUpdater, StyleReadyListener styleReadyListener) {
        this.sourceProvider = mapLoader;
        this.field = requestId;
        this.onVisible = style;
        this.value = mapStyleUpdater;
        this.toggler = styleReadyListener;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object ready) {
        Boolean isReady = (Boolean) ready;
        RouteLoader mapLoader = this.sourceProvider;
        // Applies the result only while the request and its style are still current
        if (mapLoader.isCurrent(this.field) && mapLoader.mapController.mapLibreMap.getStyle() == this.onVisible) {
            // The callback completes before the listener receives the style and flag, so the
            // listener runs after completion.
            this.value.complete(isReady);
            this.toggler.accept(this.onVisible, isReady);
        }
    }

    @Override // java.util.function.Consumer
    public final Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
