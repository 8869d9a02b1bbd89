/*
 * Once the map style has loaded, it applies the fragment's style setup and then queues a
 * UiUpdateTask on the route executor with the database, layer type, map, style and callback. It
 * does nothing if the collection page or map database is gone by then.
 */
package app.navigation2;

import app.examples.menu.TaskRunnable;

import cn.zalleno.mapsdk.internal.MapLayerType;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class StyleLoadedListener implements Style.OnStyleLoaded {
    public final BridgeCallback owner;
    public final MapLayerType routeHelper;
    public final MapLibreMap map;
    public final Runnable callback;

    /**
     * `callback` is declared as a Runnable but only this constructor sets it, always with a
     * TaskRunnable, so the cast at 431 holds.
     */
    public StyleLoadedListener(BridgeCallback owner, MapLayerType routeHelper, MapLibreMap map, TaskRunnable callback) {
        this.owner = owner;
        this.routeHelper = routeHelper;
        this.map = map;
        this.callback = callback;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        // The style can finish loading after the page is closed, and this check stops setup on a
        // page that is gone.
        if (owner.owner.collectionPage == null || owner.owner.mapDatabase == null) {
            return;
        }
        // Style setup runs here first, and the update task is queued only after it has run.
        owner.owner.setupStyle(style, null);
        owner.owner.routeExecutor.execute(new UiUpdateTask(owner, owner.owner.mapDatabase, routeHelper, map, style, (TaskRunnable) callback));
    }
}
