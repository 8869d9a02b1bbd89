// Stands in for OfflineRegion$delete$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineRegion.delete. */
public final class OfflineRegion$delete$1 {
  private OfflineRegion$delete$1() {}

  public static void a(OfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback) {
    callback.onDelete();
  }

  public static void b(OfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback, String error) {
    callback.onError(error);
  }
}
