/*
 * Holds one building footprint: an id, an optional name, class and level count, an outline of
 * points, and verification flags. The outline is copied into an unmodifiable list at construction.
 * The manual-verification flag and the display map can be replaced later by with-methods, which
 * change this same instance and return it for chaining.
 */
package cn.zalleno.mapsdk.api;

import app.labels.LabelStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A building footprint exposed through the SDK.
 */
public final class ZallenoBuilding {
    private final long id;
    private final String name;
    private final String buildingClass;
    private final Integer levels;
    private final List<ZallenoLatLng> points;
    private final boolean fieldVerified;
    /**
     * This and display are the only non-final fields; withManuallyVerified changes it in place, so
     * every holder of this instance sees the new value.
     */
    private boolean manuallyVerified;
    /**
     * Starts as an empty immutable map until withDisplay stores whatever
     * LabelStyles.withResolvedStyle returns.
     */
    private Map<String, Object> display = Collections.emptyMap();

    public ZallenoBuilding(long id,
                         String name,
                         String buildingClass,
                         Integer levels,
                         List<ZallenoLatLng> points) {
        // Defaults fieldVerified to false.
        this(id, name, buildingClass, levels, points, false);
    }

    public ZallenoBuilding(long id,
                         String name,
                         String buildingClass,
                         Integer levels,
                         List<ZallenoLatLng> points,
                         boolean fieldVerified) {
        this.fieldVerified = fieldVerified;
        this.id = id;
        this.name = name;
        this.buildingClass = buildingClass;
        this.levels = levels;
        // Copying before wrapping means later changes to the caller's list do not reach this
        // building; a null list fails here with a NullPointerException from the ArrayList
        // constructor.
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public String getBuildingClass() { return buildingClass; }
    public Map<String, Object> getDisplay() { return display; }
    public long getId() { return id; }
    public Integer getLevels() { return levels; }
    public String getName() { return name; }
    public List<ZallenoLatLng> getPoints() { return points; }

    /** Return whether this building was field verified. */
    public boolean isFieldVerified() { return fieldVerified; }
    public boolean isManuallyVerified() { return manuallyVerified; }
    public ZallenoBuilding withManuallyVerified(boolean manuallyVerified) {
        this.manuallyVerified = manuallyVerified; return this;
    }
    /** Return whether this building label is field verified. */
    public boolean isLabelVerified() { return fieldVerified; }
    public ZallenoBuilding withDisplay(Map<String, Object> display) {
        this.display = LabelStyles.withResolvedStyle(display); return this;
    }
}
