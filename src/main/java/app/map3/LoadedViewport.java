/*
 * Mutable record of one loaded area: bounds, zoom, time, key, JSON and priority.
 */
package app.map3;

import org.json.JSONObject;

public final class LoadedViewport {
    public double[] bounds;
    public int zoom;
    public long timestamp;
    public String key;
    public JSONObject json;
    public int priority;
}
