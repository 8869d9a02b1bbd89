package app.map;

import app.examples.menu.DispatchConsumer;
import app.offline2.DispatchRunnable;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

public final class LayerApplyConsumer implements Consumer {
    public final MapHostView host;
    public final JSONObject data;
    public final boolean keepExisting;

    public LayerApplyConsumer(MapHostView host, JSONObject data, boolean keepExisting) {
        this.host = host;
        this.data = data;
        this.keepExisting = keepExisting;
    }

    @Override
    public final void accept(Object item) {
        FeatureSnapshot snapshot = (FeatureSnapshot) item;
        MapHostView view = host;
        MapController controller = view.map;
        DispatchRunnable onApplied = new DispatchRunnable(view, 14, data);
        // Kind 0 loads the data only if it is still the host's pending data when the task runs.
        BackgroundTask onFinished = new BackgroundTask(view, data, keepExisting, 0);
        controller.ensureReady();
        Style style = controller.mapLibreMap.getStyle();
        // Fails fast with NullPointerException if, after ensureReady, the style or map view is
        // still missing.
        Objects.requireNonNull(style);
        MapView mapView = controller.mapView;
        Objects.requireNonNull(mapView);
        DispatchConsumer imageProvider = new DispatchConsumer(4, mapView);
        LayerTask onStyleDone = new LayerTask(controller, style, onApplied, 0);
        // Replace the loader's previous snapshot and restart it over the new feature entries.
        LayerLoader loader = controller.layerLoader;
        FeatureSnapshot previous = loader.current;
        // The loader owns its current snapshot, so the old one is closed before the new one
        // replaces it.
        if (previous != null) {
            previous.close();
        }
        loader.reset();
        loader.imageProvider = imageProvider;
        loader.current = snapshot;
        Iterator iterator = snapshot.features.entrySet().iterator();
        // Iteration over the new snapshot's feature entries is driven by step().
        loader.pendingStep = new LayerStep(loader, snapshot, onFinished, style, iterator, onStyleDone);
        loader.step();
    }
}
