// Stands in for MapLibre Android's OfflineManager (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps offline regions in memory (no database, no downloads); every callback runs on the main
 * looper.
 */
public class OfflineManager {
  private static OfflineManager instance;

  final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<Long, OfflineRegion> regions = new LinkedHashMap<>();
  private long nextId = 1;

  private OfflineManager() {}

  public static synchronized OfflineManager getInstance(Context context) {
    if (instance == null) instance = new OfflineManager();
    return instance;
  }

  public void listOfflineRegions(ListOfflineRegionsCallback callback) {
    OfflineRegion[] list = snapshot();
    handler.post(() -> OfflineManager$listOfflineRegions$1.a(this, callback, list));
  }

  public void getOfflineRegion(long regionId, GetOfflineRegionCallback callback) {
    OfflineRegion region;
    synchronized (this) {
      region = regions.get(regionId);
    }
    if (region != null) {
      handler.post(() -> OfflineManager$getOfflineRegion$1.a(this, callback, region));
    } else {
      handler.post(() -> OfflineManager$getOfflineRegion$1.b(this, callback));
    }
  }

  public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
    if (definition == null) {
      handler.post(() -> OfflineManager$createOfflineRegion$1.a(this, callback, "Region definition is null"));
      return;
    }
    OfflineRegion region;
    synchronized (this) {
      region = new OfflineRegion(this, nextId++, definition, metadata);
      regions.put(region.getId(), region);
    }
    handler.post(() -> OfflineManager$createOfflineRegion$1.b(this, callback, region));
  }

  /** The stand-in keeps no database, so no file's regions can be merged in. */
  public void mergeOfflineRegions(String path, MergeOfflineRegionsCallback callback) {
    if (!new File(path).canRead()) {
      handler.post(() -> b(callback, "Secondary database does not exist or is not readable: " + path));
      return;
    }
    handler.post(() -> OfflineManager$mergeOfflineDatabaseFiles$1.b(this, callback, "Merging offline databases is not supported"));
  }

  synchronized void remove(OfflineRegion region) {
    regions.remove(region.getId());
  }

  private synchronized OfflineRegion[] snapshot() {
    return regions.values().toArray(new OfflineRegion[0]);
  }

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
