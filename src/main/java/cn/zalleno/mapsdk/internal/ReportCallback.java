/*
 * Callback contract for a selected route and for event reports with location and details.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Map;

public interface ReportCallback {
    void onRouteSelected(CueBuilder route);

    void reportEvent(String action, String screen, int x, String event, LocationFix location, Double value, Map details);
}
