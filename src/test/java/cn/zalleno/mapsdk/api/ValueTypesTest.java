/*
 * Checks the value types' rules through their results. It converts GCJ-02 points to WGS-84 both
 * inside and outside China. It covers how the config builder fills in its centre, server root and
 * languages and how it validates the viewport display version. It also checks that a route keeps
 * its routing revision through the route cache, and that a junction notice is inserted where a
 * route crosses a major road.
 */
package cn.zalleno.mapsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.navigation4.RouteCache;

import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.internal.MapRouteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The value types' rules: GCJ-02 conversion, route and step rules, the config builder. */
@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {
    private static ZallenoLatLng p(double lat, double lng) { return new ZallenoLatLng(lat, lng); }

    @Test
    public void gcj02PointBecomesWgs84() {
        // A published pair (Beijing): WGS-84 39.911954, 116.377817 is GCJ-02 39.913345455, 116.384047225.
        DeliveryPoint point = DeliveryPoint.fromGcj02(39.91334545536069, 116.38404722455657);
        // The 1e-6 degree tolerance, about 0.1 m of latitude, lets the converted point differ
        // slightly from the published one.
        assertEquals(39.911954, point.latitude, 1e-6);
        assertEquals(116.377817, point.longitude, 1e-6);
        assertEquals("WGS84", point.getCoordinateSystem());
        // Outside China GCJ-02 is WGS-84.
        DeliveryPoint paris = DeliveryPoint.fromGcj02(48.8566, 2.3522);
        // With a tolerance of zero, the point must come back unchanged.
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
        // A latitude of 91 is outside the valid range and is rejected.
        assertThrows(IllegalArgumentException.class, () -> DeliveryPoint.fromGcj02(91, 100));
    }

    @Test
    public void configBuilderConvertsOnlyTheDefaultCenter() {
        Context context = RuntimeEnvironment.getApplication();
        ZallenoMapConfig wgs = new ZallenoMapConfig.Builder(context).build();
        assertEquals(21.67623, wgs.getInitialCenter().getLatitude(), 0);
        assertEquals(100.02228, wgs.getInitialCenter().getLongitude(), 0);
        // The service root comes from the manifest's cn.zalleno.maps.SERVICE_URL.
        assertEquals("https://localhost:18443", wgs.getServerBaseUrl());
        assertEquals("zh-CN", wgs.getVoiceLanguage());

        ZallenoMapConfig gcj = new ZallenoMapConfig.Builder(context).coordinateSystem(GeoCoordSystem.GCJ02)
                .language("en_GB").build();
        // In GCJ-02 mode the same default centre is shifted by the library conversion. The result
        // must differ from the WGS-84 longitude by more than 1e-4 degrees.
        GeoPoint shifted = app.compat2.MapUtils.toGcj02(21.67623, 100.02228);
        assertEquals(shifted.latitude, gcj.getInitialCenter().getLatitude(), 1e-9);
        assertEquals(shifted.longitude, gcj.getInitialCenter().getLongitude(), 1e-9);
        assertNotEquals(100.02228, gcj.getInitialCenter().getLongitude(), 1e-4);
        // en_GB comes out as en-US for both the map language and the voice language.
        assertEquals("en-US", gcj.getLanguage());
        assertEquals("en-US", gcj.getVoiceLanguage());

        // An explicit centre is kept as given even in GCJ-02 mode, so only the default centre is
        // converted.
        ZallenoMapConfig explicit = new ZallenoMapConfig.Builder(context).coordinateSystem(GeoCoordSystem.GCJ02)
                .initialCenter(p(22.0, 100.5)).voiceLanguage("my").build();
        assertEquals(100.5, explicit.getInitialCenter().getLongitude(), 0);
        // Setting only the voice language leaves the map language at zh-CN and expands my to
        // my-MM.
        assertEquals("zh-CN", explicit.getLanguage());
        assertEquals("my-MM", explicit.getVoiceLanguage());

        ZallenoMapConfig.Builder builder = new ZallenoMapConfig.Builder(context);
        assertEquals("pub_2-a", builder.viewportDisplayVersion("pub_2-a").build().getViewportDisplayVersion());
        // A name with an underscore and a hyphen is accepted, while one with a dot is rejected,
        // and so is null.
        assertThrows(IllegalArgumentException.class, () -> builder.viewportDisplayVersion("pub.2"));
        assertThrows(IllegalArgumentException.class, () -> builder.viewportDisplayVersion(null));
    }

    @Test
    public void routingRevisionSurvivesTheRouteCache() throws Exception {
        List<ZallenoLatLng> line = Arrays.asList(p(21.9, 100.0), p(21.9, 100.002));
        ZallenoRoute route = new ZallenoRoute(line, Arrays.asList(new ZallenoRouteStep("到达目的地", 0, 1)), 206, 30)
                .withRoutingRevision("rev-7");
        // Writes the route to JSON and parses it back; the revision, distance and step text must
        // all survive the round trip.
        ZallenoRoute back = RouteCache.parseRoute(RouteCache.toJson(route));
        assertEquals("rev-7", back.getRoutingRevision());
        assertEquals(206, back.getDistanceMeters(), 0);
        assertEquals("到达目的地", back.getSteps().get(0).getInstruction());
        // A null revision is stored as an empty string.
        assertEquals("", new ZallenoRoute(line, null, 1, 1).withRoutingRevision(null).getRoutingRevision());
    }

    @Test
    public void straightNoticeIsAddedWhereTheRouteCrossesAMajorRoad() {
        List<ZallenoLatLng> line = Arrays.asList(p(21.9, 100.0), p(21.9, 100.001), p(21.9, 100.002));
        // Road 2 is primary and runs north-south through the route's middle point at longitude
        // 100.001, which is geometry index 1.
        ArrayList<ZallenoRoad> roads = new ArrayList<>(Arrays.asList(
                new ZallenoRoad(1, "小街", "residential", false, 30, line),
                new ZallenoRoad(2, "大道", "primary", false, 50,
                        Arrays.asList(p(21.899, 100.001), p(21.9, 100.001), p(21.901, 100.001)))));
        ZallenoRouteStep start = new ZallenoRouteStep("沿小街行驶", 206, 0).withStraightNotice(false);
        ZallenoRoute route = new ZallenoRoute(line, Arrays.asList(start, new ZallenoRouteStep("到达目的地", 0, 2)), 206, 30)
                .withRoutingRevision("rev-7");

        // One notice step is expected between the start step and the arrival, at geometry index 1,
        // and the route's revision is kept.
        ZallenoRoute noticed = MapRouteUtils.applyJunctionNotices(route, roads, false);

        List<ZallenoRouteStep> steps = noticed.getSteps();
        assertEquals(3, steps.size());
        assertTrue(steps.get(0).hasStraightClassification());
        // The start step was classified with straight announcing turned off, and that choice
        // survives.
        assertFalse(steps.get(0).shouldAnnounceStraight());
        assertEquals("直行通过主要岔路口", steps.get(1).getInstruction());
        assertEquals(1, steps.get(1).getGeometryIndex());
        assertTrue(steps.get(1).shouldAnnounceStraight());
        assertFalse(steps.get(2).hasStraightClassification());
        assertEquals(Arrays.asList(1), noticed.getJunctionIndices());
        assertEquals("rev-7", noticed.getRoutingRevision());
        // A crossing of two minor roads gets no notice.
        roads.set(1, new ZallenoRoad(2, "小巷", "residential", false, 30,
                Arrays.asList(p(21.899, 100.001), p(21.9, 100.001), p(21.901, 100.001))));
        // When no notice is added, the same route object comes back rather than a new one.
        assertSame(route, MapRouteUtils.applyJunctionNotices(route, roads, false));
    }
}
