package cn.zalleno.mapsdk.internal;

import android.text.StaticLayout;

/**
 * A measured label text (built by MapUtils.buildLabel): the laid-out text, the density it was
 * built at (halo padding is 3 of these units), its style, the layout mode used as a sprite-id
 * suffix, and whether the text had to be shrunk or cut to fit.
 */
public final class LabelLayout {
  public final StaticLayout textLayout;
  public final LabelStyle scale;
  public final float haloRadius;
  public final String cacheKey;
  public final boolean wrapped;

  public LabelLayout(StaticLayout textLayout, LabelStyle scale, float haloRadius, String cacheKey, boolean wrapped) {
    this.textLayout = textLayout;
    this.scale = scale;
    this.haloRadius = haloRadius;
    this.cacheKey = cacheKey;
    this.wrapped = wrapped;
  }
}
