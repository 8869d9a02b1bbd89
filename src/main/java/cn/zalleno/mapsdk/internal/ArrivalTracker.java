/*
 * Turns location fixes into a steady left, front, right or behind direction of the destination
 * relative to the user's heading, and into an arrival decision. update debounces a per-fix
 * direction into announcedDirection. checkArrival reads that field, so calling update first for a
 * fix lets a BEHIND result from that fix block arrival. Both methods ignore a fix timestamp they
 * have already counted.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

/** 推断目的地相对用户的方位，并判定是否已到达。 */
public final class ArrivalTracker {
    // Two matching readings are required before the reported direction changes.
    private static final double MIN_BEARING_DISPLACEMENT = 6.0;
    private static final double MAX_BEARING_ACCURACY = 25.0;
    private static final int DIRECTION_CONFIRMATIONS = 2;
    /**
     * Raw direction from the latest processed fix; directionRepeat counts how many consecutive
     * distinct fixes produced it.
     */
    public Phrasing lastDirection = Phrasing.UNKNOWN;
    public Phrasing announcedDirection = Phrasing.UNKNOWN;
    public int directionRepeat = 0;
    public int arrivalRepeat = 0;
    /**
     * Timestamp of the last fix taken by update; arrivalFixId does the same for checkArrival, so a
     * repeated fix never counts twice.
     */
    public long lastFixId = 0L;
    public long arrivalFixId = 0L;

    /** 更新目的地左/前/右/后方向；同方向连续确认后才改变报告值。 */
    public void update(ZallenoLatLng user, ZallenoLatLng target, LocationFix fix) {
        if (user == null || target == null || !fix.usable || Double.isInfinite(fix.bearingDeg)
                || Double.isNaN(fix.bearingDeg)) {
            // Only the announced value is cleared; lastDirection and its count survive, so a
            // streak can continue on the next usable fix.
            announcedDirection = Phrasing.UNKNOWN;
            return;
        }
        if (fix.timestampMillis == lastFixId) return;
        lastFixId = fix.timestampMillis;
        Phrasing instant = Phrasing.UNKNOWN;
        double accuracy = fix.accuracyMeters;
        // Bearing is trusted only when accuracy lies in (0, 25] m; otherwise the reading stays
        // UNKNOWN.
        if (!Double.isInfinite(fix.bearingDeg) && !Double.isNaN(fix.bearingDeg)
                && !Double.isInfinite(accuracy) && !Double.isNaN(accuracy)
                && accuracy > 0 && accuracy <= MAX_BEARING_ACCURACY) {
            double distance = MapUtils.haversineDistance(user, target);
            double deltaDeg = MapRouteUtils.bearingBetween(user, target) - fix.bearingDeg;
            double delta = Math.toRadians(deltaDeg);
            double forward = Math.cos(delta) * distance;
            double lateral = Math.sin(delta) * distance;
            // Example: accuracy 10 m gives threshold 12 m; a target 30 m away at 90° right gives
            // lateral 30 > 12, so RIGHT; at 10° it gives forward 29.5 and lateral 5.2 < 8.4, so
            // FRONT.
            double threshold = Math.max(MIN_BEARING_DISPLACEMENT, accuracy * 1.2);
            if (forward < -Math.max(12.0, threshold) && Math.abs(forward) > Math.abs(lateral)) instant = Phrasing.BEHIND;
            else if (lateral > threshold) instant = Phrasing.RIGHT;
            else if (lateral < -threshold) instant = Phrasing.LEFT;
            else if (forward > threshold && Math.abs(lateral) < threshold * 0.7d) instant = Phrasing.FRONT;
        }
        if (instant == lastDirection) directionRepeat++;
        else {
            lastDirection = instant;
            directionRepeat = 1;
        }
        // UNKNOWN and BEHIND take effect at once; only LEFT, RIGHT and FRONT wait for a second
        // consecutive fix.
        if (instant == Phrasing.UNKNOWN || instant == Phrasing.BEHIND
                || directionRepeat >= DIRECTION_CONFIRMATIONS) {
            announcedDirection = instant;
        }
    }

    /** 根据方向生成接近目的地时的简短提示。 */
    public static String describePosition(Phrasing direction) {
        return direction == Phrasing.LEFT ? "目的地在前方左侧"
                : direction == Phrasing.RIGHT ? "目的地在前方右侧"
                : direction == Phrasing.FRONT ? "目的地在前方"
                : "即将到达目的地附近";
    }

    /** 需要两个不同定位采样都判定到达才返回 true；目的地在身后时不算到达。 */
    public boolean checkArrival(ZallenoNavigationProgress progress, LocationFix fix, boolean trip) {
        // Any failed condition, including the target lying behind, restarts the two-fix count.
        if (!trip || !progress.hasArrived() || !fix.usable || announcedDirection == Phrasing.BEHIND) {
            arrivalRepeat = 0;
            return false;
        }
        if (fix.timestampMillis != arrivalFixId) {
            arrivalFixId = fix.timestampMillis;
            arrivalRepeat++;
        }
        return arrivalRepeat >= 2;
    }

    /** 生成到达时的中文播报文字。 */
    public static String describeSide(Phrasing direction, boolean behind) {
        String side = direction == Phrasing.LEFT ? "左侧"
                : direction == Phrasing.RIGHT ? "右侧"
                : direction == Phrasing.FRONT ? "前方" : null;
        return side == null
                ? (behind ? "目的地就在附近，请步行到达，导航结束" : "已到达目的地附近，导航结束")
                : "目的地在您" + side + (behind ? "，请步行到达，导航结束" : "，已到达附近，导航结束");
    }
}
