// Stands in for MapLibre Android's OfflineRegionStatus (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/** The download state and progress of an offline region. */
public class OfflineRegionStatus {
  private final int downloadState;
  private final long completedResourceCount;
  private final long completedResourceSize;
  private final long completedTileCount;
  private final long requiredTileCount;
  private final long completedTileSize;
  private final long requiredResourceCount;
  private final boolean requiredResourceCountIsPrecise;

  public OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize,
      long completedTileCount, long requiredTileCount, long completedTileSize, long requiredResourceCount,
      boolean requiredResourceCountIsPrecise) {
    this.downloadState = downloadState;
    this.completedResourceCount = completedResourceCount;
    this.completedResourceSize = completedResourceSize;
    this.completedTileCount = completedTileCount;
    this.requiredTileCount = requiredTileCount;
    this.completedTileSize = completedTileSize;
    this.requiredResourceCount = requiredResourceCount;
    this.requiredResourceCountIsPrecise = requiredResourceCountIsPrecise;
  }

  public boolean isComplete() {
    return completedResourceCount >= requiredResourceCount;
  }

  public int getDownloadState() {
    return downloadState;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getCompletedResourceSize() {
    return completedResourceSize;
  }

  public long getCompletedTileCount() {
    return completedTileCount;
  }

  public long getRequiredTileCount() {
    return requiredTileCount;
  }

  public long getCompletedTileSize() {
    return completedTileSize;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  public boolean isRequiredResourceCountPrecise() {
    return requiredResourceCountIsPrecise;
  }
}
