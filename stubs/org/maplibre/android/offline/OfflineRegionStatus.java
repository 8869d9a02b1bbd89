// Stands in for MapLibre Android's OfflineRegionStatus (the MapLibre Android SDK needs a native renderer and
// offline database that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.offline;

/** The download state and progress of an offline region. */
public class OfflineRegionStatus {
}
