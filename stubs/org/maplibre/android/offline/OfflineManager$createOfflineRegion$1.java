// Stands in for OfflineManager$createOfflineRegion$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineManager.createOfflineRegion. */
public final class OfflineManager$createOfflineRegion$1 {
  private OfflineManager$createOfflineRegion$1() {}

  public static void a(OfflineManager manager, OfflineManager.CreateOfflineRegionCallback callback, String error) {
    callback.onError(error);
  }

  public static void b(OfflineManager manager, OfflineManager.CreateOfflineRegionCallback callback, OfflineRegion region) {
    callback.onCreate(region);
  }
}
