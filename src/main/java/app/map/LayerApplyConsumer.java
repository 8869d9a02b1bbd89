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
    public final ManagedMapView host;
    public final JSONObject data;
    public final boolean keepExisting;

    public LayerApplyConsumer(ManagedMapView host, JSONObject data, boolean keepExisting) {
        this.host = host;
        this.data = data;
        this.keepExisting = keepExisting;
    }

    @Override
    public final void accept(Object item) {
        FeatureSnapshot snapshot = (FeatureSnapshot) item;
        ManagedMapView view = host;
        MapController controller = view.map;
        DispatchRunnable onApplied = new DispatchRunnable(view, 14, data);
        // Kind 0 loads the data only if it is still the host's pending data when the task runs.
        BackgroundTask onFinished = new BackgroundTask(view, data, keepExisting, 0);
        controller.checkMainThread();
        Style style = controller.map.getStyle();
        // Fails fast with NullPointerException if, after the thread check, the style or map view is
        // still missing.
        Objects.requireNonNull(style);
        MapView mapView = controller.mapView;
        Objects.requireNonNull(mapView);
        DispatchConsumer imageProvider = new DispatchConsumer(4, mapView);
        SourceUpdateConsumer onStyleDone = new SourceUpdateConsumer(controller, style, onApplied, 0);
        // Replace the loader's previous snapshot and restart it over the new feature entries.
        PlaceLabelManager loader = controller.themeIcons;
        FeatureSnapshot previous = loader.snapshot;
        // The loader owns its current snapshot, so the old one is closed before the new one
        // replaces it.
        if (previous != null) {
            previous.close();
        }
        loader.reset();
        loader.scheduler = imageProvider;
        loader.snapshot = snapshot;
        Iterator iterator = snapshot.labelMap.entrySet().iterator();
        // Iteration over the new snapshot's feature entries is driven by the scheduled task.
        loader.task = new ImageSyncTask(loader, snapshot, onFinished, style, iterator, onStyleDone);
        loader.scheduleTask();
    }
}
