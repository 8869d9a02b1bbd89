// Stands in for OfflineRegion$updateMetadata$1, a class of MapLibre Android's offline API whose static methods the
// app calls directly (lambdas of the library merged into app code). The MapLibre Android SDK needs
// a native renderer that cannot load here, so its classes are replaced as a whole.
package org.maplibre.android.offline;

/** Delivers the outcome of OfflineRegion.updateMetadata. */
public final class OfflineRegion$updateMetadata$1 {
  private OfflineRegion$updateMetadata$1() {}

  public static void b(OfflineRegion.OfflineRegionUpdateMetadataCallback callback, String error) {
    callback.onError(error);
  }
}
