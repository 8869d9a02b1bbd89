// Stands in for MapLibre Android's OfflineRegionError (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/** Why an offline download failed. */
public class OfflineRegionError {
  private String reason;
  private String message;

  @Override public String toString() {
    return "OfflineRegionError{reason='" + reason + "', message='" + message + "'}";
  }
}
