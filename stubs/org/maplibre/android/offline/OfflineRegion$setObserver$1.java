// Stands in for OfflineRegion$setObserver$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers an offline region's observer events. */
public final class OfflineRegion$setObserver$1 {
  private OfflineRegion$setObserver$1() {}

  public static void a(OfflineRegion.OfflineRegionObserver observer, long limit) {
    observer.mapboxTileCountLimitExceeded(limit);
  }

  public static void b(OfflineRegion.OfflineRegionObserver observer, OfflineRegionError error) {
    observer.onError(error);
  }

  public static void c(OfflineRegion.OfflineRegionObserver observer, OfflineRegionStatus status) {
    observer.onStatusChanged(status);
  }
}
