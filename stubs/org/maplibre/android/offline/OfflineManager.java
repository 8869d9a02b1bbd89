// Stands in for MapLibre Android's OfflineManager (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/** The offline manager's callback interfaces, and b, which reports a merge error. */
public class OfflineManager {
  private OfflineManager() {}

  /** Reports a merge error to the callback. */
  public static void b(MergeOfflineRegionsCallback callback, String error) {
    callback.onError(error);
  }

  public interface ListOfflineRegionsCallback {
    void onList(OfflineRegion[] offlineRegions);

    void onError(String error);
  }

  public interface CreateOfflineRegionCallback {
    void onCreate(OfflineRegion offlineRegion);

    void onError(String error);
  }

  public interface GetOfflineRegionCallback {
    void onRegion(OfflineRegion offlineRegion);

    void onRegionNotFound();

    void onError(String error);
  }

  public interface MergeOfflineRegionsCallback {
    void onMerge(OfflineRegion[] offlineRegions);

    void onError(String error);
  }
}
