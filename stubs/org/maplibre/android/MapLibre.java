// Stands in for MapLibre Android's org.maplibre.android.MapLibre, whose real class loads a native
// renderer (libmaplibre.so) that cannot load on the JVM or under Robolectric.
package org.maplibre.android;

import android.content.Context;

/** The process-wide MapLibre instance: holds the application context. */
public final class MapLibre {
  private static MapLibre instance;
  private final Context appContext;

  private MapLibre(Context appContext) {
    this.appContext = appContext;
  }

  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) {
      Context app = context.getApplicationContext();
      instance = new MapLibre(app != null ? app : context);
    }
    return instance;
  }
}
