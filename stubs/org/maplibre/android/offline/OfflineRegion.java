// Stands in for MapLibre Android's OfflineRegion (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/**
 * An offline region kept in memory by OfflineManager. With nothing to download, an active region
 * reports itself complete; every callback runs on the main looper.
 */
public class OfflineRegion {
  public static final int STATE_INACTIVE = 0;
  public static final int STATE_ACTIVE = 1;

  private final OfflineManager manager;
  private final long id;
  private final OfflineRegionDefinition definition;
  private byte[] metadata;
  private OfflineRegionObserver observer;
  private int state = STATE_INACTIVE;
  private boolean deleted;

  OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
    this.manager = manager;
    this.id = id;
    this.definition = definition;
    this.metadata = metadata;
  }

  public long getId() {
    return id;
  }

  public OfflineRegionDefinition getDefinition() {
    return definition;
  }

  public byte[] getMetadata() {
    return metadata;
  }

  public void setObserver(OfflineRegionObserver observer) {
    this.observer = observer;
  }

  /** Sets the state and reports it to the observer: an active region is complete at once. */
  public void setDownloadState(int state) {
    this.state = state;
    OfflineRegionObserver current = observer;
    if (current == null || deleted) return;
    OfflineRegionStatus status = new OfflineRegionStatus(state, 0, 0, 0, 0, 0, 0, true);
    manager.handler.post(() -> OfflineRegion$setObserver$1.c(current, status));
  }

  public int getDownloadState() {
    return state;
  }

  public void delete(OfflineRegionDeleteCallback callback) {
    if (deleted) {
      manager.handler.post(() -> OfflineRegion$delete$1.b(this, callback, "Region " + id + " is already deleted"));
      return;
    }
    deleted = true;
    observer = null;
    manager.remove(this);
    manager.handler.post(() -> OfflineRegion$delete$1.a(this, callback));
  }

  public void invalidate(OfflineRegionInvalidateCallback callback) {
    manager.handler.post(() -> OfflineRegion$invalidate$1.b(this, callback));
  }

  public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
    if (deleted) {
      manager.handler.post(() -> OfflineRegion$updateMetadata$1.b(callback, "Region " + id + " is deleted"));
      return;
    }
    this.metadata = bytes;
    manager.handler.post(() -> OfflineRegion$updateMetadata$1.a(callback, bytes));
  }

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

    void onError(String error);
  }

  public interface OfflineRegionUpdateMetadataCallback {
    void onUpdate(byte[] metadata);

    void onError(String error);
  }
}
