package cn.zalleno.mapsdk.internal;

/**
 * One map symbol offered to MapUtils.placeLabels, in screen dp: its key, the entity it belongs to
 * ("" for none; one symbol per entity may show), its centre, its measured label size (0 until
 * LabelSizeFunction fills it in), its drawn icon size, its rank (higher places first), whether it
 * is a building (everything else draws as a POI), whether its icon and name are within their zoom
 * scales, whether it has a name at all, whether its icon must show even without a name, and whether
 * its text had to be shrunk or cut (such labels sort after the others).
 */
public final class LabelCandidate {
  public final String id;
  public final String entityId;
  public final float x;
  public final float y;
  public final float labelWidth;
  public final float labelHeight;
  public final float iconSize;
  public final int rank;
  public final boolean building;
  public final boolean iconInScale;
  public final boolean nameVisible;
  public final boolean hasName;
  public final boolean forceIcon;
  public final boolean deferred;

  public LabelCandidate(String id, String entityId, float x, float y, float labelWidth, float labelHeight,
      float iconSize, int rank, boolean building, boolean iconInScale, boolean nameVisible, boolean hasName,
      boolean forceIcon, boolean deferred) {
    this.id = id;
    this.entityId = entityId;
    this.x = x;
    this.y = y;
    this.labelWidth = labelWidth;
    this.labelHeight = labelHeight;
    this.iconSize = iconSize;
    this.rank = rank;
    this.building = building;
    this.iconInScale = iconInScale;
    this.nameVisible = nameVisible;
    this.hasName = hasName;
    this.forceIcon = forceIcon;
    this.deferred = deferred;
  }

  public boolean isPoi() {
    return !building;
  }

  /** The icon's own box, centred on the symbol. */
  public FloatRect bounds() {
    float half = iconSize / 2f;
    return new FloatRect(x - half, y - half, x + half, y + half);
  }
}
