package cn.zalleno.mapsdk.internal;

/** A stretch of sharp bends along a route, in metres from its start; count is how many bends it joins. */
public final class BendSpan {
  public final int count;
  public final double start;
  public final double end;

  public BendSpan(int count, double start, double end) {
    this.count = count;
    this.start = start;
    this.end = end;
  }
}
