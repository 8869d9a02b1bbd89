package cn.zalleno.mapsdk.internal;

/** A label anchor published to the map: its sprite image id, its feature GeoJSON, and its name side. */
public final class BitmapEntry {
  public final String imageId;
  public final String name;
  public final Integer value;

  public BitmapEntry(String imageId, String name, Integer value) {
    this.imageId = imageId;
    this.name = name;
    this.value = value;
  }
}
