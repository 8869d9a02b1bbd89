/*
 * Keeps a set of editable POI features on a MapLibre style, drawing each as a dot plus a generated
 * label image, and opens an edit dialog for a chosen POI. The constructor installs the source and
 * two layers, registers for camera idle events and starts a refresh. scheduleRefresh debounces by
 * 250 ms on the main handler and bumps version each time. updateSource turns the pois map into
 * images and GeoJSON, reusing an image whose signature is unchanged. close stops the handler
 * posts, the listener, the dialog and the single background executor.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** Controller for rendering and editing POIs. */
public final class PoiEditorController implements AutoCloseable {
  /**
   * Camera idle events reach this controller through dispatcher code 7.
   */
  public final app.navigation2.CameraIdleDispatcher cameraIdleListener =
      new app.navigation2.CameraIdleDispatcher(7, this);
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread, so queued jobs run one at a time; close shuts it down.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Context context;
  public final MapLibreMap map;
  public final String title;
  public final Consumer onSelect;
  public final Consumer onChange;
  /**
   * POIs keyed by id in insertion order, which is also the feature order given to the GeoJSON
   * source.
   */
  public final LinkedHashMap<Long, Feature> pois = new LinkedHashMap<>();
  // Signature (name|icon type) of the image last registered for each POI.
  public final HashMap<Long, String> renderedLabels = new HashMap<>();
  public PoiStyleRegistry selection = new PoiStyleRegistry(null);
  /**
   * The runnable that scheduleRefresh posts: task code 21 bound to this controller.
   */
  public final tasks.DraftCommitTask refreshRunnable =
      new tasks.DraftCommitTask(21, this);
  /**
   * The job in flight, cancelled when a new refresh is scheduled and on close.
   */
  public Future refreshTask;
  public volatile boolean closed;
  public AlertDialog dialog;
  /**
   * Incremented by every scheduleRefresh and by close, so a value captured earlier no longer
   * matches once a newer refresh or shutdown has happened.
   */
  public volatile long version;
  public long pendingSince;

  public PoiEditorController(
      Context context,
      String title,
      MapLibreMap map,
      TextConsumer onSelect,
      app.examples.menu.DispatchConsumer onChange) {
    this.context = context;
    this.title = title;
    this.map = map;
    this.onSelect = onSelect;
    this.onChange = onChange;
    // The map's style must already be loaded, because the source and layers are added here without
    // a null check.
    Style style = map.getStyle();
    style.addSource(
        new GeoJsonSource("editable-pois", FeatureCollection.fromFeatures(new Feature[0])));
    style.addLayer(
        new CircleLayer("editable-poi-dot", "editable-pois")
            .withProperties(
                PropertyFactory.circleRadius(5f),
                PropertyFactory.circleColor("#1268e5"),
                PropertyFactory.circleStrokeColor("#ffffff"),
                PropertyFactory.circleStrokeWidth(1.5f)));
    // Each feature's label property holds its own image id, so this layer draws the per-POI label
    // bitmap, anchored on its left edge and shifted 10 to the right of the dot; labels that would
    // overlap are hidden.
    style.addLayer(
        new SymbolLayer("editable-poi-name", "editable-pois")
            .withProperties(
                PropertyFactory.iconImage(Expression.get("label")),
                PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconAnchor("left"),
                PropertyFactory.iconOffset(new Float[] {10f, 0f})));
    map.addOnCameraIdleListener(cameraIdleListener);
    scheduleRefresh();
  }

  /**
   * Returns ids of known POIs rendered within 12dp of the point on each side; on a density-3
   * screen that is a 72px square. Hits from both layers collapse in the LinkedHashSet, keeping
   * first-hit order. Features without an id, or absent from pois, are skipped.
   */
  public final ArrayList findPoisNear(LatLng point) {
    PointF screen = map.getProjection().toScreenLocation(point);
    float slop = context.getResources().getDisplayMetrics().density * 12f;
    Set<Long> ids = new LinkedHashSet<>();
    for (Feature feature :
        map.queryRenderedFeatures(
            new RectF(
                screen.x - slop,
                screen.y - slop,
                screen.x + slop,
                screen.y + slop),
            "editable-poi-dot",
            "editable-poi-name")) {
      if (feature.hasProperty("id")) {
        long id = feature.getNumberProperty("id").longValue();
        if (pois.containsKey(id)) {
          ids.add(id);
        }
      }
    }
    return new ArrayList<>(ids);
  }

  /**
   * Only the dialog is kept, so close can dismiss it. Results come back through PoiSaveCallback
   * for this id.
   */
  public final void showEditDialog(long id) {
    dialog =
        new PoiEditDialog(context, title, id, new PoiSaveCallback(this, id))
            .editDialog;
  }

  public final void updateSource() {
    Style style = map.getStyle();
    // Does nothing until the style is loaded.
    if (style == null) {
      return;
    }
    float density = context.getResources().getDisplayMetrics().density;
    for (Map.Entry<Long, Feature> entry : pois.entrySet()) {
      Feature feature = entry.getValue();
      String image = "editable-poi-" + entry.getKey();
      String label = feature.getStringProperty("name");
      // Category changes affect the rendered marker as well as the label text.
      BuildingIcon badge =
          selection.buildMarker(
              context, "poi", feature.getStringProperty("category"));
      // For example, a POI named "Cafe" with marker key k gets the signature "Cafe|k". The bitmap
      // is rebuilt and re-added only when the name or the marker key changes.
      String signature = label + "|" + badge.key;
      if (!signature.equals(renderedLabels.get(entry.getKey()))) {
        Bitmap iconBitmap = badge.toBitmap(density);
        try {
          style.addImage(
              image, MapUtils.renderLabelBitmap(label, density, false, iconBitmap, badge.color));
        } finally {
          // The icon raster is only needed while composing the label image.
          iconBitmap.recycle();
        }
        // The signature is stored only after addImage returns, so an add that throws is retried on
        // the next pass.
        renderedLabels.put(entry.getKey(), signature);
      }
      // Set on every pass, so each feature names its own image even when no new bitmap was made.
      feature.addStringProperty("label", image);
    }
    // Iterates a copy of the keys so entries can be removed inside the loop. Images of POIs no
    // longer in pois are dropped from the style.
    for (Long id : new ArrayList<>(renderedLabels.keySet())) {
      if (!pois.containsKey(id)) {
        style.removeImage("editable-poi-" + id);
        renderedLabels.remove(id);
      }
    }
    GeoJsonSource source = (GeoJsonSource) style.getSource("editable-pois");
    source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(pois.values())));
  }

  /**
   * Each call replaces any pending post, so the runnable fires 250 ms after the last of a burst of
   * calls. Calls after close are ignored.
   */
  public final void scheduleRefresh() {
    if (closed) {
      return;
    }
    version += 1L;
    if (refreshTask != null) {
      refreshTask.cancel(true);
    }
    handler.removeCallbacks(refreshRunnable);
    handler.postDelayed(refreshRunnable, 250L);
  }

  @Override
  public final void close() {
    // closed and version are set first, then pending posts, the listener, the dialog, the running
    // job and the executor are stopped.
    closed = true;
    version += 1L;
    handler.removeCallbacksAndMessages(null);
    map.removeOnCameraIdleListener(cameraIdleListener);
    if (dialog != null) {
      dialog.dismiss();
    }
    if (refreshTask != null) {
      refreshTask.cancel(true);
    }
    executor.shutdownNow();
  }
}
