package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/** A sample projected onto one road segment; score is the distance plus heading and jump penalties. */
public final class SnapCandidate {
    public final RoadDistanceInfo segment;
    public final ZallenoLatLng snapped;
    public final double distance;
    public double score;

    public SnapCandidate(RoadDistanceInfo segment, ZallenoLatLng snapped, double distance, double score) {
        this.segment = segment;
        this.snapped = snapped;
        this.distance = distance;
        this.score = score;
    }
}
