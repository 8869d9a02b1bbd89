// Stands in for MapLibre Android's IconFactory (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Makes Icons from bitmaps, each with a new id, and the default marker icon. */
public final class IconFactory {
  private static final String ICON_ID_PREFIX = "org.maplibre.icons.icon_";
  private static IconFactory instance;

  private final float density;
  private Icon defaultMarker;
  private int nextId = 0;

  private IconFactory(Context context) {
    this.density = context.getResources().getDisplayMetrics().density;
  }

  public static synchronized IconFactory getInstance(Context context) {
    if (instance == null) instance = new IconFactory(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    return instance;
  }

  public synchronized Icon fromBitmap(Bitmap bitmap) {
    if (nextId < 0) throw new IllegalStateException("Too many icons");
    return new Icon(ICON_ID_PREFIX + ++nextId, bitmap);
  }

  /** A plain pin: a round head above its point, drawn at the display density. */
  public synchronized Icon defaultMarker() {
    if (defaultMarker == null) {
      int width = Math.max(1, Math.round(24 * density));
      int height = Math.max(1, Math.round(32 * density));
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
      Canvas canvas = new Canvas(bitmap);
      canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
      canvas.drawRect(width * 0.4f, width / 2f, width * 0.6f, height, paint);
      defaultMarker = fromBitmap(bitmap);
    }
    return defaultMarker;
  }
}
