// Stands in for MapLibre Android's MapSnapshot (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.snapshotter;

/** A finished snapshot. */
public class MapSnapshot {
}
