package cn.zalleno.mapsdk.api;

import java.util.Collections;
import java.util.Map;

import app.labels.LabelStyles;

public final class ZallenoPoi {
    private final long id;
    private final String name;
    private final String category;
    private final ZallenoLatLng location;
    private Map<String, Object> display = Collections.emptyMap();
    private ZallenoLatLng vehicleEntrance;
    private Long entranceRoadId;
    /**
     * POIs are navigable unless withNavigable(false) is called.
     */
    private boolean navigable = true;
    private String publicPlaceId = "";
    private String searchLabel = "";
    private String searchAreaLabel = "";
    private final ZallenoBuilding building;

    public ZallenoPoi(long id, String name, String category, ZallenoLatLng location) {
        this(id, name, category, location, null);
    }

    public ZallenoPoi(long id,
                    String name,
                    String category,
                    ZallenoLatLng location,
                    ZallenoBuilding building) {
        this.id = id;
        // Null name is stored as empty, so getName and the search-label fallback never return
        // null.
        this.name = name == null ? "" : name;
        // A null category is replaced by a fixed default category.
        this.category = category == null ? "其他" : category;
        this.location = location;
        this.building = building;
    }

    /** Return the building represented by this POI, or null. */
    public ZallenoBuilding getBuilding() { return building; }
    public String getCategory() { return category; }
    public Map<String, Object> getDisplay() { return display; }
    public ZallenoPoi withDisplay(Map<String, Object> display) {
        this.display = LabelStyles.withResolvedStyle(display); return this;
    }

    public long getId() { return id; }
    public ZallenoLatLng getLocation() { return location; }
    public String getName() { return name; }

    /** Return the vehicle entrance, falling back to the place location. */
    public ZallenoLatLng getNavigationLocation() {
        // Passing a null entrance to withVehicleEntrance brings this back to the place location.
        return vehicleEntrance == null ? location : vehicleEntrance;
    }

    /** Return the public place identifier, or empty. */
    public String getPublicPlaceId() { return publicPlaceId; }

    /** Return the search area label, or empty when not supplied. */
    public String getSearchAreaLabel() { return searchAreaLabel; }

    /** Return the search label, falling back to the name. */
    public String getSearchLabel() { return searchLabel.isEmpty() ? name : searchLabel; }

    public ZallenoLatLng getVehicleEntrance() { return vehicleEntrance; }
    /**
     * Depends only on the "area-" prefix of the public place id; the id is never null because its
     * setter normalizes null.
     */
    public boolean isMapArea() { return publicPlaceId.startsWith("area-"); }

    /** Return whether this POI is navigable. */
    public boolean isNavigable() { return navigable; }

    /** Set the search label; null becomes empty. */
    public ZallenoPoi withSearchLabel(String label) {
        this.searchLabel = label == null ? "" : label; return this;
    }

    /** Set the search area label; null becomes empty. */
    public ZallenoPoi withSearchAreaLabel(String label) {
        this.searchAreaLabel = label == null ? "" : label; return this;
    }

    /** Set the public place identifier; null becomes empty. */
    public ZallenoPoi withPublicPlaceId(String publicPlaceId) {
        this.publicPlaceId = publicPlaceId == null ? "" : publicPlaceId; return this;
    }

    /** Record the vehicle entrance and the id of its road. */
    public ZallenoPoi withVehicleEntrance(ZallenoLatLng vehicleEntrance, Long entranceRoadId) {
        // Entrance and road id are replaced together; each call overwrites both, even with nulls.
        this.vehicleEntrance = vehicleEntrance;
        this.entranceRoadId = entranceRoadId;
        return this;
    }

    /** Record whether this POI is navigable. */
    public ZallenoPoi withNavigable(boolean navigable) {
        this.navigable = navigable; return this;
    }

    public Long getEntranceRoadId() { return entranceRoadId; }
}
