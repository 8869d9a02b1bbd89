// Stands in for MapLibre Android's MapSnapshotter (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole). The static a and b are the
// library's callback steps, which the app also calls directly.
package org.maplibre.android.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Style;

/**
 * Takes a snapshot of a map off screen. With no renderer, the snapshot is a blank bitmap of the
 * requested size (times the pixel ratio), delivered on the main looper.
 */
public class MapSnapshotter {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Options options;
  private SnapshotReadyCallback callback;
  private ErrorHandler errorHandler;

  public MapSnapshotter(Context context, Options options) {
    this.options = options;
  }

  public void start(SnapshotReadyCallback callback) {
    start(callback, null);
  }

  public void start(SnapshotReadyCallback callback, ErrorHandler errorHandler) {
    if (this.callback != null) throw new IllegalStateException("Snapshotter was already started");
    this.callback = callback;
    this.errorHandler = errorHandler;
    Style.Builder style = options.styleBuilder;
    if (style == null || (style.getJson() == null && style.getUri() == null)) {
      handler.post(() -> a(this, "No style set"));
      return;
    }
    int width = Math.max(1, Math.round(options.width * options.pixelRatio));
    int height = Math.max(1, Math.round(options.height * options.pixelRatio));
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    MapSnapshot snapshot = new MapSnapshot(bitmap, options.cameraPosition);
    handler.post(() -> b(this, snapshot));
  }

  public void cancel() {
    handler.removeCallbacksAndMessages(null);
    callback = null;
    errorHandler = null;
  }

  /** Reports an error to the error handler, if the snapshot is still wanted. */
  public static void a(MapSnapshotter snapshotter, String error) {
    ErrorHandler handler = snapshotter.errorHandler;
    snapshotter.callback = null;
    snapshotter.errorHandler = null;
    if (handler != null) handler.onError(error);
  }

  /** Delivers the snapshot to the callback, if it is still wanted. */
  public static void b(MapSnapshotter snapshotter, MapSnapshot snapshot) {
    SnapshotReadyCallback ready = snapshotter.callback;
    snapshotter.callback = null;
    snapshotter.errorHandler = null;
    if (ready != null) ready.onSnapshotReady(snapshot);
  }

  public interface SnapshotReadyCallback {
    void onSnapshotReady(MapSnapshot snapshot);
  }

  public interface ErrorHandler {
    void onError(String error);
  }

  /** The snapshot's size in pixels, style, camera or region, and pixel ratio. */
  public static class Options {
    private final int width;
    private final int height;
    private float pixelRatio = 1;
    private Style.Builder styleBuilder;
    private CameraPosition cameraPosition;
    private LatLngBounds region;

    public Options(int width, int height) {
      if (width == 0 || height == 0) throw new IllegalArgumentException("Unable to create a snapshot with width or height set to 0");
      this.width = width;
      this.height = height;
    }

    public Options withStyleBuilder(Style.Builder builder) {
      this.styleBuilder = builder;
      return this;
    }

    public Options withCameraPosition(CameraPosition cameraPosition) {
      this.cameraPosition = cameraPosition;
      return this;
    }

    public Options withRegion(LatLngBounds region) {
      this.region = region;
      return this;
    }

    public Options withPixelRatio(float pixelRatio) {
      this.pixelRatio = pixelRatio;
      return this;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public float getPixelRatio() {
      return pixelRatio;
    }

    public LatLngBounds getRegion() {
      return region;
    }

    public CameraPosition getCameraPosition() {
      return cameraPosition;
    }
  }
}
