package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/**
 * A road match for one sample: the point (snapped when matched), the road id (-1 for none), the
 * distance to the road, the score margin over the runner-up, and whether the match convinced.
 */
public final class MatchResult {
    public final ZallenoLatLng point;
    public final long roadId;
    public final double distance;
    public final double margin;
    public final boolean matched;

    public MatchResult(ZallenoLatLng point, long roadId, double distance, double margin, boolean matched) {
        this.point = point;
        this.roadId = roadId;
        this.distance = distance;
        this.margin = margin;
        this.matched = matched;
    }
}
