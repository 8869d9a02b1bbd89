/*
 * Decides whether the driver is heading along the route as updateState receives progress and
 * fixes. The state goes from CONFIRMING to READY either directly or through TURN_AROUND, and
 * getHint gives a message for the two non-ready phases. A new route object restarts at CONFIRMING,
 * and READY holds until then. The fix bearing is compared with an expected bearing: a difference
 * of 135 degrees or more means turn around, 65 or less confirms, and leaving TURN_AROUND also
 * needs the remaining distance to shrink.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import app.navigation2.RouteMath;

import java.util.List;

public final class TurnDetector{
    public TurnPhase state=TurnPhase.CONFIRMING; public ZallenoRoute route; public double expectedBearing=Double.NaN; public int turnSamples; public long lastSampleAt;
    public boolean isReady(){return state==TurnPhase.READY;} public String getHint(){return state==TurnPhase.TURN_AROUND?"请在允许掉头的位置掉头":state==TurnPhase.CONFIRMING?"正在确认行驶方向，请留意路线":null;}
    /**
     * A different route object resets everything. The early check (within 5 m of the start, under
     * 1.2 m/s) applies only to routes under two points. Fixes that are unusable, lack a finite
     * bearing or arrive while approaching the start leave the state and lastSampleAt unchanged.
     */
    public void updateState(ZallenoRoute route, ZallenoNavigationProgress progress, LocationFix fix, ZallenoLatLng start){ if(this.route!=route){this.route=route;state=TurnPhase.CONFIRMING;progress.getRemainingMeters();expectedBearing=Double.NaN;turnSamples=0;lastSampleAt=0L;} if(state==TurnPhase.READY)return; if(route.getGeometry().size()<2 && fix.usable && fix.speedMps<1.2 && start!=null && MapUtils.haversineDistance(progress.getLocation(),start)<=5){state=TurnPhase.READY;return;} if(progress.isApproachingStart()||!fix.usable||Double.isInfinite(fix.bearingDeg)||Double.isNaN(fix.bearingDeg)){return;} double expected;
        // With fewer than two route points the start point stands in: being within max(8 m, fix
        // accuracy) of it, or heading within 135 degrees of the bearing toward it, gives READY.
        // Otherwise the test below sees a turn-around. For longer routes, segments of at least 0.2
        // m are checked with t clamped to [0, 1]. The segment whose derived point lies closest
        // supplies the bearing; if none does, the first metre of the route is used.
        if(route.getGeometry().size()<2){if(start==null||MapUtils.haversineDistance(progress.getLocation(),start)<=Math.max(8D,fix.accuracyMeters)){state=TurnPhase.READY;return;}expected=MapRouteUtils.bearingBetween(progress.getLocation(),start); if(MapRouteUtils.angleDifference(expected,fix.bearingDeg)<135D){state=TurnPhase.READY;return;}}
        else{List<ZallenoLatLng> segments=route.getGeometry(); ZallenoLatLng position=progress.getLocation(); double bestIntent=Double.POSITIVE_INFINITY; expected=Double.NaN; for(int i=1;i<segments.size();i++){ZallenoLatLng a=segments.get(i-1), b=segments.get(i); if(MapUtils.haversineDistance(a,b)<.2)continue;double latScale=Math.cos(Math.toRadians(a.getLatitude())),lonScale=RouteMath.longitudeScaled(a,b.getLongitude(),latScale);double dy=b.getLatitude()-a.getLatitude(),dx=(position.getLongitude()-a.getLongitude())*latScale*lonScale;double t=Math.max(0,Math.min(1,RouteMath.latitudeScaledOffset(a,position.getLatitude(),dy,dx)/(dy*dy+lonScale*lonScale)));ZallenoLatLng road=new ZallenoLatLng(RouteMath.latitudeScaledOffset(a,b.getLatitude(),t,a.getLatitude()),RouteMath.longitudeScaledOffset(a,b.getLongitude(),t,a.getLongitude()));double candidate=MapRouteUtils.bearingBetween(a,b),crossTrack=MapUtils.haversineDistance(position,road);if(!Double.isInfinite(Double.NaN)&&!Double.isNaN(Double.NaN)){double old=MapRouteUtils.angleDifference(candidate,Double.NaN);if(old>70)continue;crossTrack+=Math.min(8,old/10);} if(crossTrack<bestIntent){expected=candidate;bestIntent=crossTrack;}} if(Double.isInfinite(expected)||Double.isNaN(expected))expected=MapRouteUtils.bearingBetween(segments.get(0),MapUtils.findPointAtDistance(segments,0,1));}
        // Between 65 and 135 degrees the count is reset and the state is kept. After TURN_AROUND,
        // aligned fixes with new timestamps are counted, and the first one's remaining meters are
        // kept in expectedBearing. For example, 500 m and then 496 m gives two samples and a 4 m
        // drop, so READY.
        double deviation=MapRouteUtils.angleDifference(expected,fix.bearingDeg);long fixTime=fix.timestampMillis;if(deviation>=135){state=TurnPhase.TURN_AROUND;turnSamples=0;expectedBearing=Double.NaN;} else if(deviation<=65){if(state==TurnPhase.TURN_AROUND){if(fixTime!=lastSampleAt){if(Double.isInfinite(expectedBearing)||Double.isNaN(expectedBearing)){expectedBearing=progress.getRemainingMeters();}turnSamples++;if(turnSamples>=2&&expectedBearing-progress.getRemainingMeters()>=3)state=TurnPhase.READY;}}else{state=TurnPhase.READY;}} else{turnSamples=0;expectedBearing=Double.NaN;}lastSampleAt=fixTime;}
}
