package cn.zalleno.mapsdk.internal;

/**
 * Where MapUtils.placeLabels put one label: the side of its name (0 right, 1 below, 2 left,
 * 3 above; -1 for no name), whether its icon or only a dot shows, and why.
 */
public final class LabelPlacement {
  public final int anchor;
  public final boolean iconVisible;
  public final boolean dotVisible;
  public final String reason;

  public LabelPlacement(int anchor, boolean iconVisible, boolean dotVisible, String reason) {
    this.anchor = anchor;
    this.iconVisible = iconVisible;
    this.dotVisible = dotVisible;
    this.reason = reason;
  }
}
