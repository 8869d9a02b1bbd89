package cn.zalleno.mapsdk.internal;

import android.graphics.RectF;

/** A rectangle in float screen units (dp in the label placement), left/top/right/bottom as in RectF. */
public final class FloatRect extends RectF {
  public FloatRect(float left, float top, float right, float bottom) {
    super(left, top, right, bottom);
  }
}
