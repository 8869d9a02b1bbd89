/*
 * Parses the JSON payload of a saved session into immutable fields, alongside the RouteCacheEntry
 * it was validated with. Required keys make the constructor throw JSONException when they are
 * missing. Optional sections become null or a default.
 */
package app.navigation4;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import app.navigation3.HeadingHint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parsed saved session containing route plus runtime navigation state. */
public final class SavedNavigationState {
    public final RouteCacheEntry state;
    public final ZallenoLatLng destination;
    public final Long entrance;
    public final boolean voiceEnabled;
    public final ZallenoLatLng selectedStart;
    public final HeadingHint checkpoint;

    public SavedNavigationState(RouteCacheEntry state, JSONObject payload) throws JSONException {
        this.state = state;
        // lat and lon are required; a missing one throws JSONException and no state is built.
        destination = new ZallenoLatLng(payload.getDouble("lat"), payload.getDouble("lon"));
        // Boxed Long so that a missing entrance key is null rather than 0.
        entrance = payload.has("entrance") ? payload.getLong("entrance") : null;
        // Voice guidance defaults to on when the key is absent.
        voiceEnabled = payload.optBoolean("voice", true);
        JSONObject start = payload.optJSONObject("selectedStart");
        // selectedStart is optional, but once present, both lat and lon are required.
        selectedStart = start == null ? null :
                new ZallenoLatLng(start.getDouble("lat"), start.getDouble("lon"));
        JSONObject progress = payload.optJSONObject("checkpoint");
        HeadingHint savedCheckpoint = null;
        // The checkpoint section is optional. When present, spoken, travel and fixTime are all
        // required, and the spoken strings keep their order.
        if (progress != null) {
            ArrayList<String> spoken = new ArrayList<>();
            JSONArray array = progress.getJSONArray("spoken");
            for (int index = 0; index < array.length(); ++index) {
                spoken.add(array.getString(index));
            }
            savedCheckpoint = new HeadingHint(
                    progress.getDouble("travel"),
                    progress.getLong("fixTime"),
                    spoken);
        }
        checkpoint = savedCheckpoint;
    }
}
