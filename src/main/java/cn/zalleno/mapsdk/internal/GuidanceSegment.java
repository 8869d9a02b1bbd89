package cn.zalleno.mapsdk.internal;

import java.util.List;

/** A time window, in seconds from the route start, in which the listed cues are expected to be spoken. */
public final class GuidanceSegment {
  public final double spokenStartSeconds;
  public final double spokenEndSeconds;
  public final List<Integer> cueIds;

  public GuidanceSegment(double spokenStartSeconds, double spokenEndSeconds, List<Integer> cueIds) {
    this.spokenStartSeconds = spokenStartSeconds;
    this.spokenEndSeconds = spokenEndSeconds;
    this.cueIds = cueIds;
  }
}
