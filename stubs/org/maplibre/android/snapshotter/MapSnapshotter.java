// Stands in for MapLibre Android's MapSnapshotter (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole). The static a and b are the
// library's callback steps, which the app calls directly.
package org.maplibre.android.snapshotter;

/** Hands a snapshot's error (a) or the snapshot (b) to the callbacks it holds, at most once. */
public class MapSnapshotter {
  private SnapshotReadyCallback callback;
  private ErrorHandler errorHandler;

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
}
