// Stands in for MapLibre Android's OfflineRegion (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/** An offline region's observer and callback interfaces. */
public class OfflineRegion {
  public interface OfflineRegionObserver {
    void onStatusChanged(OfflineRegionStatus status);

    void onError(OfflineRegionError error);

    void mapboxTileCountLimitExceeded(long limit);
  }

  public interface OfflineRegionDeleteCallback {
    void onDelete();

    void onError(String error);
  }

  public interface OfflineRegionInvalidateCallback {
    void onInvalidate();
  }

  public interface OfflineRegionUpdateMetadataCallback {
    void onError(String error);
  }
}
