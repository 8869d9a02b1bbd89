package app.map2;

/** Sample of a line segment stored in the spatial grid. */
public final class PathSample {
  /** Index of the line the sample belongs to. */
  public int by;
  /** Start of the sample in meters. */
  public double cx;
  /**
   * Y of the start, in the same metres as cx.
   */
  public double cy;
  /** Step vector of the sample in meters. */
  public double ux;
  /**
   * The sample ends at (cx + ux, cy + uy).
   */
  public double uy;
  /** Length of the step vector. */
  public double wd;
}
