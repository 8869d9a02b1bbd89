package cn.zalleno.mapsdk.internal;

/**
 * One planned voice cue along a route (built by {@link CueBuilder#addCue}): it may be spoken while
 * the travelled distance lies between startMeters and endMeters, and refers to the point at
 * anchorMeters. geometryIndex is the route point it belongs to, -2 for a cruise (LEG) cue and -3
 * for a bend. suffix is the chained "，随后X米…" text of a close following turn, or "".
 */
public final class NavStep {
  public final int id;
  public final int geometryIndex;
  public final NavPhase phase;
  public final double startMeters;
  public final double anchorMeters;
  public final double endMeters;
  public final String text;
  public final String suffix;

  public NavStep(int id, int geometryIndex, NavPhase phase, double startMeters, double anchorMeters,
      double endMeters, String text, String suffix) {
    this.id = id;
    this.geometryIndex = geometryIndex;
    this.phase = phase;
    this.startMeters = startMeters;
    this.anchorMeters = anchorMeters;
    this.endMeters = endMeters;
    this.text = text;
    this.suffix = suffix;
  }

  @Override
  public String toString() {
    return "NavStep{" + id + "," + phase + "," + text + suffix + "@" + anchorMeters + "}";
  }
}
