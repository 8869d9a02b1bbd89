/*
 * Persists a finished road recording. The route points and location samples are merged into the
 * draft JSON, a default name, review flags and provenance are filled in, and the result is written
 * to the service's journal file. The entry is then added to pendingEntries, and every pending
 * entry is saved to the local record store, queued for upload when eligible, and removed. The
 * outcome, success or failure, is posted back through mainHandler.
 */
package cn.zalleno.mapsdk.internal;

import app.storage.NavInstructions;
import android.os.Handler;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingSaveTask implements Runnable {
    public final RoadRecordingService service;
    public final String draftJson;
    public final List route;
    public final List samples;
    public final long recordedAt;
    public final boolean uploadReady;
    public final boolean deleteJournal;

    public RecordingSaveTask(
            RoadRecordingService service,
            String draftJson,
            ArrayList route,
            ArrayList samples,
            long recordedAt,
            boolean uploadReady,
            boolean deleteJournal
    ) {
        this.service = service;
        this.draftJson = draftJson;
        this.route = route;
        this.samples = samples;
        this.recordedAt = recordedAt;
        this.uploadReady = uploadReady;
        this.deleteJournal = deleteJournal;
    }

    @Override
    public final void run() {
        RoadRecordingService service = this.service;
        String draftJson = this.draftJson;
        List route = this.route;
        List samples = this.samples;
        long recordedAt = this.recordedAt;
        boolean uploadReady = this.uploadReady;
        Handler mainHandler = service.mainHandler;
        boolean deleteJournal = this.deleteJournal;
        try {
            // draftJson must parse as a JSON object and must contain requestId. Otherwise a later
            // call throws and the failure task is posted instead.
            JSONObject entry = new JSONObject(draftJson);
            JSONArray points = new JSONArray();
            JSONArray motionSamples = new JSONArray();
            Iterator iterator = route.iterator();

            while (iterator.hasNext()) {
                ZallenoLatLng point = (ZallenoLatLng) iterator.next();
                points.put(new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude()));
            }

            iterator = samples.iterator();

            while (iterator.hasNext()) {
                ZallenoLocationSample sample = (ZallenoLocationSample) iterator.next();
                JSONObject json = new JSONObject().put("latitude", sample.getLocation().getLatitude()).put("longitude", sample.getLocation().getLongitude()).put("accuracyMeters", sample.getAccuracyMeters());
                float speed = sample.getSpeedMetersPerSecond();
                // A non-finite speed or bearing is stored as 0.0, because JSONObject.put rejects
                // NaN and infinities.
                boolean speedFinite = !Float.isInfinite(speed) && !Float.isNaN(speed);
                json = json.put("speedMetersPerSecond", speedFinite ? sample.getSpeedMetersPerSecond() : 0.0);
                float bearing = sample.getBearingDegrees();
                boolean bearingFinite = !Float.isInfinite(bearing) && !Float.isNaN(bearing);
                json = json.put("bearingDegrees", bearingFinite ? sample.getBearingDegrees() : 0.0).put("recordedAtMillis", sample.getRecordedAtMillis());
                Object mock;
                // A null mock is stored as JSONObject.NULL, so the key still appears in the output
                // instead of being dropped.
                if (sample.getMock() == null) {
                    mock = JSONObject.NULL;
                } else {
                    mock = sample.getMock();
                }

                motionSamples.put(json.put("mock", mock));
            }

            // A blank or whitespace-only name is replaced with the localized prefix plus the
            // recording time, formatted as MM-dd HH:mm.
            if (entry.optString("name").trim().isEmpty()) {
                String prefix = NavInstructions.lookupTranslation(service.languageTag, "录制线路 ");
                String date = (new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)).format(new Date(recordedAt));
                entry.put("name", prefix + date);
            }

            // A travelMode of walking selects the survey-walking provenance, and any other mode,
            // including a missing one, uses survey.
            entry.put("points", points)
                    .put("samples", motionSamples)
                    .put("review", true)
                    .put("localRevision", recordedAt)
                    .put("uploadReady", uploadReady)
                    .put(
                            "provenance",
                            NavigationTrackRecorder.buildProvenance(service, "walking".equals(entry.optString("travelMode")) ? "survey-walking" : "survey", samples)
                    );
            FileOutputStream out = null;

            // On any write error, the partial output is abandoned through failWrite before
            // rethrowing, so the outer catch posts the failure task.
            try {
                out = service.journalFile.startWrite();
                out.write(entry.toString().getBytes(StandardCharsets.UTF_8));
                service.journalFile.finishWrite(out);
            } catch (Exception writeError) {
                if (out != null) {
                    service.journalFile.failWrite(out);
                }
                throw writeError;
            }

            // Keyed by requestId, so a later save with the same requestId replaces the earlier
            // pending entry.
            service.pendingEntries.put(entry.getString("requestId"), entry);
            iterator = service.pendingEntries.values().iterator();

            // The loop drains every pending entry, not only this one, so entries left in the map
            // from earlier runs are saved too.
            while (iterator.hasNext()) {
                JSONObject pending = (JSONObject) iterator.next();
                LocalRecordStore store = new LocalRecordStore(service, 0);
                // record store writes are serialised across all instances
                synchronized (LocalRecordStore.class) {
                    store.saveRoute(pending);
                }
                // Upload needs uploadReady, at least two points and an uploadServer. Entries that
                // fail any of these are still saved locally.
                if (pending.optBoolean("uploadReady") && pending.optJSONArray("points").length() >= 2 && pending.has("uploadServer")) {
                    MapUtils.queueRoadUpload(service, pending.getString("uploadServer"), pending);
                }

                // An entry is removed only after it is saved, so an exception leaves that entry
                // and any later ones in the map.
                iterator.remove();
            }

            // The journal file is kept unless deleteJournal is set, even after a successful save.
            if (deleteJournal) {
                service.journalFile.delete();
            }

            app.map.BackgroundTask completeTask = new app.map.BackgroundTask(service, uploadReady, draftJson, 3);
            mainHandler.post(completeTask);
        } catch (Exception ex) {
            mainHandler.post(new tasks.DraftCommitTask(23, service));
        }

    }
}
