package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The marker icon of one POI or building category (PoiStyleRegistry.buildMarker): the embedded
 * art named iconName when the art has it, else a disc of the category colour with its glyph. key
 * identifies the drawn image, so markers with equal keys share one bitmap.
 */
public final class BuildingIcon {
  public final Context context;
  public final MarkerArt art;
  public final String iconName;
  public final String glyph;
  public final String key;
  public final int color;

  public BuildingIcon(Context context, MarkerArt art, String iconName, String glyph, String cacheKey, int color) {
    this.context = context;
    this.art = art;
    this.iconName = iconName;
    this.glyph = glyph;
    this.color = color;
    this.key = cacheKey != null ? cacheKey : iconName + "|" + glyph + "|" + color;
  }

  public Bitmap toBitmap(float density) {
    Bitmap bitmap = iconName.isEmpty() ? null : art.loadIconBitmap(iconName, density);
    return bitmap != null ? bitmap : GeoMath.createLabelIcon(glyph, color, density);
  }
}
