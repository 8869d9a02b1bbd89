// Stands in for MapLibre Android's MapSnapshot (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.snapshotter;

import android.graphics.Bitmap;
import org.maplibre.android.camera.CameraPosition;

/** A finished snapshot: the bitmap and the camera it was taken with. */
public class MapSnapshot {
  private final Bitmap bitmap;
  private final CameraPosition cameraPosition;

  MapSnapshot(Bitmap bitmap, CameraPosition cameraPosition) {
    this.bitmap = bitmap;
    this.cameraPosition = cameraPosition;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }
}
