// Stands in for OfflineManager$listOfflineRegions$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineManager.listOfflineRegions. */
public final class OfflineManager$listOfflineRegions$1 {
  private OfflineManager$listOfflineRegions$1() {}

  public static void a(OfflineManager manager, OfflineManager.ListOfflineRegionsCallback callback, OfflineRegion[] regions) {
    callback.onList(regions);
  }

  public static void b(OfflineManager manager, OfflineManager.ListOfflineRegionsCallback callback, String error) {
    callback.onError(error);
  }
}
