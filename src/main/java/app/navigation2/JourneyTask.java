/*
 * Runs one of two journey jobs chosen by kind, and the Object fields hold different types in each
 * job. Kind 0 applies loaded map data only if the loader still reports the request as current and
 * the map still has the same Style instance that was captured earlier. Any other kind turns a
 * route cache entry and the interrupted journey state into JSON and writes it encrypted to a file.
 * Failures during that save are logged and dropped, not thrown.
 */
package app.navigation2;

import android.content.Context;
import android.util.Log;

import app.navigation3.HeadingHint;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;
import app.offline.OfflineMapCache;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.MapDataDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;

public final class JourneyTask implements Runnable {

    public final int kind;

    public final Object owner;
    public final long interruptedAt;
    public final Object location;
    public final boolean voice;
    public final Object entrance;
    public final Object selectedStart;
    public final Object checkpoint;
    public final Object context;
    public final Object file;

    public JourneyTask(
            Object owner,
            long interruptedAt,
            Object location,
            boolean voice,
            Object entrance,
            Object selectedStart,
            Object checkpoint,
            Object context,
            Object file,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.interruptedAt = interruptedAt;
        this.location = location;
        this.voice = voice;
        this.entrance = entrance;
        this.selectedStart = selectedStart;
        this.checkpoint = checkpoint;
        this.context = context;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0: {
                long interruptedAt = this.interruptedAt;
                // In kind 0, location holds a Style, entrance a GeoJSON string, selectedStart a
                // CacheSnapshot, checkpoint an OfflineMapCache, context a MapDataDatabase and file
                // a CartographicLabelView.
                RouteLoader loader = (RouteLoader) owner;
                // The interruptedAt value is passed to isCurrent, and when that returns false
                // nothing at all is applied.
                if (loader.isCurrent(interruptedAt)) {
                    NavigationFragment mapController = loader.mapController;
                    // The check compares by reference, so if the style was reloaded after the task
                    // was built the update is skipped, even when the new style has equal content.
                    if (mapController.mapLibreMap.getStyle() == (Style) location) {
                        if (voice) {
                            mapController.submitGeoJson("roads",
                                    (String) entrance, true);
                        }
                        CacheSnapshot extra = (CacheSnapshot) selectedStart;
                        // The offline result is applied and the label layer updated only when a
                        // snapshot was produced and navigation is not active.
                        if (extra != null && !mapController.isNavigating) {
                            ((OfflineMapCache) checkpoint).applyResult(
                                    (MapDataDatabase) context, false);
                            CartographicLabelView offlineLayer = (CartographicLabelView) file;
                            // The reference check avoids running mergeFeatureSets again when the
                            // layer already holds this exact snapshot.
                            if (offlineLayer.baseFeatures != extra) {
                                offlineLayer.baseFeatures = extra;
                                offlineLayer.mergeFeatureSets();
                            }
                        }
                    }
                }
                return;
            }
            default: {
                RouteCacheEntry entry = (RouteCacheEntry) owner;
                ZallenoLatLng location = (ZallenoLatLng) this.location;
                Long entrance = (Long) this.entrance;
                ZallenoLatLng selectedStart = (ZallenoLatLng) this.selectedStart;
                HeadingHint checkpoint = (HeadingHint) this.checkpoint;
                Context context = (Context) this.context;
                File file = (File) this.file;
                JSONObject payload;
                try {
                    // In org.json, putting a NaN or infinite double throws JSONException, so a bad
                    // coordinate aborts the save through the catch below.
                    JSONObject object = RouteCache.toJson(entry.route)
                            .put("server", entry.path)
                            .put("dataset", entry.profile)
                            .put("version", entry.language)
                            .put("name", entry.region)
                            .put("savedAt", entry.savedAt)
                            .put("interruptedAt", this.interruptedAt)
                            .put("lat", location.getLatitude())
                            .put("lon", location.getLongitude())
                            .put("voice", this.voice);
                    // Optional parts are added only when they are non-null, so a missing value
                    // leaves its key out of the stored JSON instead of writing null.
                    if (entrance != null) {
                        object.put("entrance", entrance);
                    }
                    if (selectedStart != null) {
                        object.put("selectedStart", new JSONObject()
                                .put("lat", selectedStart.getLatitude())
                                .put("lon", selectedStart.getLongitude()));
                    }
                    if (checkpoint != null) {
                        object.put("checkpoint", new JSONObject()
                                .put("travel", checkpoint.travel)
                                .put("fixTime", checkpoint.fixTime)
                                .put("spoken", new JSONArray(checkpoint.spoken)));
                    }
                    payload = object;
                } catch (Exception e) {
                    // Building and writing sit in separate try blocks, so a build failure returns
                    // before anything is written and no partial payload reaches the file.
                    Log.w("NavigationRecovery", "Unable to save journey", e);
                    return;
                }
                try {
                    // The payload is encoded as UTF-8 bytes before it is handed over for
                    // encryption, and a write failure is logged with the same tag and message as a
                    // build failure.
                    RouteCache.writeEncrypted(context,
                            file,
                            payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.w("NavigationRecovery", "Unable to save journey", e);
                }
                return;
            }
        }
    }
}
