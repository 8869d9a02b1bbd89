/*
 * Consumer that takes a loaded map Style and passes it to the callback with Boolean.FALSE, but
 * only while the owner still reports the token as current. Mode 0, which DeferredTask uses, also
 * marks the secondary layer ready and schedules a redraw. Any other mode forwards only when
 * autoRecenter is on.
 */
package app.navigation2;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;

public final class StyleConsumer implements Consumer {
    public final int mode;

    public final RouteLoader owner;
    public final long token;
    public final BiConsumer callback;

    public StyleConsumer(RouteLoader owner, long token, BiConsumer callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        final int mode = this.mode;
        Style style = (Style) obj;
        switch (mode) {
            case 0:
                RouteLoader renderer = owner;
                // Applies only while the token is current. The callback runs before secondaryReady
                // is set and a redraw is scheduled.
                if (renderer.isCurrent(token)) {
                    callback.accept(style, Boolean.FALSE);
                    renderer.secondaryReady = true;
                    renderer.mapController.scheduleRedraw(true);
                }
                return;
            default:
                RouteLoader sink = owner;
                // A stale token or disabled autoRecenter skips the callback entirely.
                if (sink.isCurrent(token) && sink.mapController.autoRecenter) callback.accept(style, Boolean.FALSE);
        }
    }
}
