// Stands in for MapLibre Android's MapView (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;

/**
 * The map's view. Nothing is drawn: the map is made with the view and is ready once the main
 * looper runs the initialising step (a), after which getMapAsync calls back on the main looper.
 * "Frames" are reported to OnDidFinishRenderingFrameListeners on the main looper after the style
 * loads and after camera changes; with each fully rendered frame, OnStyleImageMissingListeners
 * hear of the icon images that visible symbol layers name and the style lacks. Touches go to
 * MapGestures: taps and long presses become map clicks, drags, pinches, rotations and shoves move
 * the camera.
 */
public class MapView extends FrameLayout {
  private static final String STATE_CAMERA = "maplibre_cameraPosition";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final MapLibreMap map;
  private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
  private final List<OnDidFinishRenderingFrameListener> frameListeners = new CopyOnWriteArrayList<>();
  private final List<OnStyleImageMissingListener> imageMissingListeners = new CopyOnWriteArrayList<>();
  private final MapGestures gestures;
  private boolean initialised;
  private boolean destroyed;
  private boolean framePosted;

  public MapView(Context context, MapLibreMapOptions options) {
    super(context);
    map = new MapLibreMap(this, handler, options != null ? options : MapLibreMapOptions.createFromAttributes(context));
    gestures = new MapGestures(context, map);
    setClickable(true);
    handler.post(() -> a(this));
  }

  /** Initialises the map: the ready callbacks waiting in getMapAsync run, in order. */
  public static void a(MapView mapView) {
    if (mapView.destroyed || mapView.initialised) return;
    mapView.initialised = true;
    List<OnMapReadyCallback> callbacks = new ArrayList<>(mapView.pendingCallbacks);
    mapView.pendingCallbacks.clear();
    for (OnMapReadyCallback callback : callbacks) callback.onMapReady(mapView.map);
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    if (destroyed) return;
    if (initialised) {
      handler.post(() -> {
        if (!destroyed) callback.onMapReady(map);
      });
    } else {
      pendingCallbacks.add(callback);
    }
  }

  // ---- lifecycle ----

  /** Restores the camera saved by onSaveInstanceState. */
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      CameraPosition camera = savedInstanceState.getParcelable(STATE_CAMERA, CameraPosition.class);
      if (camera != null) map.setCameraPosition(camera);
    }
  }

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onLowMemory() {}

  public void onSaveInstanceState(Bundle outState) {
    outState.putParcelable(STATE_CAMERA, map.getCameraPosition());
  }

  public void onDestroy() {
    destroyed = true;
    pendingCallbacks.clear();
    frameListeners.clear();
    imageMissingListeners.clear();
    map.onDestroy();
    handler.removeCallbacksAndMessages(null);
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  // ---- frames and missing images ----

  public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
    frameListeners.add(listener);
    requestFrame();
  }

  public void removeOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
    frameListeners.remove(listener);
  }

  public void addOnStyleImageMissingListener(OnStyleImageMissingListener listener) {
    imageMissingListeners.add(listener);
  }

  /** Reports an image a layer names that the style lacks, as the renderer does. */
  void onStyleImageMissing(String id) {
    for (OnStyleImageMissingListener listener : imageMissingListeners) listener.onStyleImageMissing(id);
  }

  /** Reports one frame on the main looper; fully rendered once a style has loaded. */
  void requestFrame() {
    if (framePosted || destroyed) return;
    framePosted = true;
    handler.post(() -> {
      framePosted = false;
      boolean fully = map.getStyle() != null;
      if (fully && !imageMissingListeners.isEmpty()) {
        for (String id : map.missingImages()) onStyleImageMissing(id);
      }
      for (OnDidFinishRenderingFrameListener listener : frameListeners) listener.onDidFinishRenderingFrame(fully, 0, 0);
    });
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    requestFrame();
  }

  // ---- touch ----

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (destroyed || !initialised) return super.onTouchEvent(event);
    return gestures.onTouchEvent(event) || super.onTouchEvent(event);
  }

  // ---- interfaces ----

  public interface OnDidFinishRenderingFrameListener {
    void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime, double frameRenderingTime);
  }

  public interface OnStyleImageMissingListener {
    void onStyleImageMissing(String id);
  }
}
