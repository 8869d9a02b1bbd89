/*
 * Holds one parsed POI: id, name, type and location are fixed at construction, while navigable
 * (default true) and geometry (default empty) are set afterwards by the parser.
 */
package app.poi;

import app.geo2.LatLng2;

import java.util.Collections;

public final class Poi {
    public final String id;
    public final String  name;
    public final String  type;
    public final LatLng2 location;
    public boolean navigable = true;
    /**
     * geometry 的 JSON 文本，缺失时为空串。
     */
    public String geometry = "";

    public Poi(String id, String name, String type, LatLng2 location) {
        Collections.emptyList();
        Collections.emptyList();
        this.id = id; this.name = name; this.type = type; this.location = location;
    }
}
