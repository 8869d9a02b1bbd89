/*
 * Passes a style result to a consumer only while the loader's token is current and the map still
 * shows the captured style; a stale call changes nothing.
 */
package app.navigation2;

import java.util.function.BiConsumer;

import org.maplibre.android.maps.Style;

public final class StyleCallback {
    public boolean done;
    public final RouteLoader loader;
    public final long token;
    public final Style style;
    public final BiConsumer consumer; // called with the style and the result flag
    public final boolean allowRepeat;

    public StyleCallback(RouteLoader loader, long token, Style style, MapStyleUpdater consumer, boolean allowRepeat) {
        this.loader = loader;
        this.token = token;
        this.style = style;
        this.consumer = consumer;
        this.allowRepeat = allowRepeat;
    }

    public final void complete(boolean add) {
        if (!done && loader.isCurrent(token) &&
            loader.mapController.mapLibreMap.getStyle() == style) {
            consumer.accept(style, add);
            // A false result always closes the callback. A true result closes it only with
            // allowRepeat set; without it, a later complete call can still run the consumer.
            if (!add || allowRepeat) {
                done = true;
            } else {
                done = false;
            }
        }
    }
}
