// Stands in for OfflineManager$getOfflineRegion$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineManager.getOfflineRegion. */
public final class OfflineManager$getOfflineRegion$1 {
  private OfflineManager$getOfflineRegion$1() {}

  public static void a(OfflineManager manager, OfflineManager.GetOfflineRegionCallback callback, OfflineRegion region) {
    callback.onRegion(region);
  }

  public static void b(OfflineManager manager, OfflineManager.GetOfflineRegionCallback callback) {
    callback.onRegionNotFound();
  }

  public static void c(OfflineManager manager, OfflineManager.GetOfflineRegionCallback callback, String error) {
    callback.onError(error);
  }
}
