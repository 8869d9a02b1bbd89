/*
 * Holds a JSON object, its save time and a size estimate of two bytes per character of its text,
 * e.g. 100 characters gives 200.
 */
package app.map3;

import org.json.JSONObject;

public final class SizedJson {
    public final JSONObject json;
    public final long savedAt;
    public final int byteSize;

    public SizedJson(JSONObject json, long savedAt) {
        this.json = json;
        this.savedAt = savedAt;
        this.byteSize = json.toString().length() * 2;
    }
}
