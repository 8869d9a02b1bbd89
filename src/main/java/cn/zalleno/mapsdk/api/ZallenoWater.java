/*
 * Holds a named water feature whose geometry is kept as an unparsed string, along with a label
 * anchor point and an optional entrance. Every field is final and set once in the constructor.
 */
package cn.zalleno.mapsdk.api;

import java.util.Map;

import app.labels.LabelStyles;

public final class ZallenoWater {
    private final long id;
    private final String name;
    private final String type;
    private final String geometry;
    private final double labelLatitude;
    private final double labelLongitude;
    private final ZallenoLatLng entrance;
    private final Map<String, Object> display;

    public ZallenoWater(
            long id, String name, String type, String geometry,
            double labelLatitude, double labelLongitude,
            ZallenoLatLng entrance, Map<String, Object> display) {
        this.id = id; this.name = name; this.type = type; this.geometry = geometry;
        this.labelLatitude = labelLatitude; this.labelLongitude = labelLongitude;
        // The stored display map is whatever LabelStyles.validateDisplaySettings returns for the
        // caller's map, and getDisplay returns that result.
        this.entrance = entrance; this.display = LabelStyles.validateDisplaySettings(display);
    }

    public Map<String, Object> getDisplay() { return display; }
    public ZallenoLatLng getEntrance() { return entrance; }
    public String getGeometry() { return geometry; }
    public long getId() { return id; }
    public double getLabelLatitude() { return labelLatitude; }
    public double getLabelLongitude() { return labelLongitude; }
    public String getName() { return name; }
    public String getType() { return type; }
}
