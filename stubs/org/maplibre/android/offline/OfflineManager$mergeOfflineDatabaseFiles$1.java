// Stands in for OfflineManager$mergeOfflineDatabaseFiles$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineManager.mergeOfflineRegions. */
public final class OfflineManager$mergeOfflineDatabaseFiles$1 {
  private OfflineManager$mergeOfflineDatabaseFiles$1() {}

  public static void a(OfflineManager manager, OfflineManager.MergeOfflineRegionsCallback callback, OfflineRegion[] regions) {
    callback.onMerge(regions);
  }

  public static void b(OfflineManager manager, OfflineManager.MergeOfflineRegionsCallback callback, String error) {
    callback.onError(error);
  }
}
