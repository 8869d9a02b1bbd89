/*
 * Pairs a building's JSON with its ZallenoBuilding and stores the verification flag and display
 * map the building returned at construction.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;

import java.util.Map;

import org.json.JSONObject;

public final class BuildingEntry {
    public final JSONObject json;
    public final ZallenoBuilding building;
    public final boolean manuallyVerified;
    public final Map display;

    public BuildingEntry(JSONObject json, ZallenoBuilding building) {
        this.json = json;
        this.building = building;
        manuallyVerified = building.isManuallyVerified();
        display = building.getDisplay();
    }
}
