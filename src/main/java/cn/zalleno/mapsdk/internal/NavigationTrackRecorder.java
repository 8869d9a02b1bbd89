/*
 * Records navigation sessions as line-delimited JSON record files in the app's "navigation-tracks"
 * directory, converts each finished record into a pending upload file and posts those files to a
 * server over HTTPS. The instance callbacks take their timestamps on the caller's thread and hand
 * the work to the single-threaded ioExecutor, so writes to recordFile and the counters run one at
 * a time in submission order. startTrack writes a header line and the first plan; later lines are
 * keyed "plan", "fix", "speech" or "finish", and finishTrack appends the finish line before
 * finalizeTrack folds everything into one body written as <id>.pending. uploadPendingTracks sends
 * pending files and deletes one only after the server confirms its id. Constructing a recorder
 * finalizes leftover .record or .recovering files that no recorder is writing, using the reason
 * "interrupted".
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.CookieManager;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationTrackRecorder implements ReportCallback {
    /**
     * Fixed job id, so every scheduleUploadJob call replaces the one JobScheduler job instead of
     * adding another.
     */
    private static final int BACKGROUND_JOB_ID = 5920846;
    /**
     * executor is the same instance as ioExecutor; both are static, so recovery and recording from
     * every recorder instance share one worker thread.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(), executor = ioExecutor;
    /**
     * A separate thread, so slow network uploads never delay the recording work queued on
     * ioExecutor.
     */
    public static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Absolute paths of record files still being written; added in startTrack, removed in
     * finishTrack, and skipped by recovery.
     */
    public static final HashSet<String> activeFilePaths = new HashSet<>();
    public final android.content.Context context;
    public final String server;
    public final File trackDirectory;
    public File recordFile;
    public JSONObject trackHeader;
    public long lastPointTime;
    public int fixCount;
    /**
     * Grows by the number of route points in each plan written.
     */
    public int pointCount;
    public int planCount;
    /**
     * Limits speech lines per track: at most 10000 in total, and "planned" entries only while
     * fewer than 2000 exist.
     */
    public int speechCount;
    /**
     * Time of the latest plan line; every speech line stores it as planTime.
     */
    public long lastPlanTime;
    /**
     * journeyId and partIndex are copied into the header when a track starts.
     */
    public String journeyId;
    public int partIndex;
    /**
     * elapsedRealtime at track start; the finish line's elapsedMillis is measured from it.
     */
    public long startElapsed;
    /**
     * Route of the most recent plan line; cleared when a track starts or finishes.
     */
    public ZallenoRoute currentRoute;


    public NavigationTrackRecorder(Context context, String server) {
        this.context = context.getApplicationContext(); this.server = server; trackDirectory = new File(this.context.getFilesDir(), "navigation-tracks");
        ioExecutor.execute(() -> {
            // listFiles returns null when the directory does not exist or cannot be read.
            File[] files = trackDirectory.listFiles((d, n) -> n.endsWith(".record") || n.endsWith(".recovering"));
            if (files == null) return;
            for (File file : files) {
                if (activeFilePaths.contains(file.getAbsolutePath())) continue;
                String name = file.getName();
                // Renaming a record claims it, so it is recovered only once.
                File target = file;
                if (name.endsWith(".record")) {
                    // Removes the 7-character ".record" suffix: "abc.record" becomes
                    // "abc.recovering".
                    target = new File(file.getParentFile(), name.substring(0, name.length() - 7) + ".recovering");
                    if (!file.renameTo(target)) continue;
                }
                try {
                    // A .recovering file left by an earlier failed attempt is finalized directly;
                    // without a finish line its reason becomes "interrupted" and its end time is
                    // estimated.
                    finalizeTrack(target, "interrupted");
                } catch (IOException | JSONException error) {
                    // The .recovering file stays in place, so the next recorder construction tries
                    // it again.
                    Log.w("NavigationTrack", "interrupted track not recovered", error);
                }
            }
        });
    }

    public static boolean uploadPendingTracks(android.content.Context context) {
        // Static, so a background job can call it without a recorder instance.
        File[] files = new File(context.getFilesDir(), "navigation-tracks").listFiles((d, n) -> n.endsWith(".pending"));
        if (files == null) return true;
        // Oldest first, with the name breaking ties; a failed file has its modification time
        // bumped, so it moves behind the others next time.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        boolean allUploaded = true;
        int uploaded = 0;
        for (File file : files) {
            // Each call attempts at most five files, counting retired and failed ones; with seven
            // files, five are tried and the sixth returns false so the caller knows work remains.
            if (uploaded++ >= 5) return false;
            HttpURLConnection connection = null;
            try {
                // Pending files hold {"server": ..., "body": ...} as written by finalizeTrack.
                JSONObject item = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
                JSONObject body = item.getJSONObject("body");
                // Tracks from the "android-cruise" source are renamed to .retired and never sent.
                if (retireAutoTrack(file, body)) continue;
                URL url = new URL(item.getString("server").replaceAll("/+$", "") + "/api/navigation-tracks/upload");
                // The IOException is caught below, which keeps the file and records lastError.
                if (!"https".equals(url.getProtocol())) throw new IOException("上传地址必须使用 HTTPS");
                connection = (HttpURLConnection) url.openConnection();
                // With redirects not followed, a 3xx answer fails the HTTP 200 check and the file
                // is kept.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if ("https".equals(url.getProtocol())) {
                    // Sends the WebView cookies stored for this URL.
                    String cookie = CookieManager.getInstance().getCookie(url.toString());
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("X-Life-Request", "1");
                }
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body is sent with a fixed Content-Length and is not chunked.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The check runs before each write, so up to 8192 + 1024 = 9216 bytes can
                        // be buffered before the response is rejected.
                        if (response.size() > 8192) throw new IOException("invalid response");
                        response.write(buffer, 0, count);
                    }
                }
                JSONObject result = new JSONObject(response.toString("UTF-8"));
                // The server must answer status "stored" and echo the body's id; anything else
                // keeps the file for a retry.
                if (!"stored".equals(result.optString("status")) || !body.getString("id").equals(result.optString("id"))) throw new IOException("未确认保存");
                // A file that cannot be deleted stays pending and will be sent again.
                if (!file.delete()) allUploaded = false;
                else context.getSharedPreferences("navigation-upload", android.content.Context.MODE_PRIVATE).edit().putLong("lastSuccess", System.currentTimeMillis()).remove("lastError").apply();
            } catch (Exception error) {
                // Every failure is caught, so one bad file does not stop the loop; an IOException
                // gets the network message, anything else (such as malformed JSON) the "record
                // kept" message.
                file.setLastModified(System.currentTimeMillis()); context.getSharedPreferences("navigation-upload", android.content.Context.MODE_PRIVATE).edit().putString("lastError", error instanceof IOException ? "网络或服务器暂时未确认，请稍后重试" : "轨迹待检查，原始记录已保留").apply(); Log.w("NavigationTrack", "上传未完成，稍后重试", error);
                allUploaded = false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // True only when at most five files existed and each was deleted after upload or retired.
        return allUploaded;
    }

    /**
     * Returns the provenance object for a track. A stored installation id is reused only if it is
     * 36 hex digits or dashes; otherwise a new UUID is committed synchronously, and a failed
     * commit throws so no track carries an id that was never saved.
     */
    public static JSONObject buildProvenance(android.content.Context context, String source, List<ZallenoLocationSample> samples) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("navigation-upload", android.content.Context.MODE_PRIVATE);
        String installation = prefs.getString("installationId", null);
        if (installation == null || !installation.matches("[0-9a-fA-F-]{36}")) {
            installation = UUID.randomUUID().toString();
            if (!prefs.edit().putString("installationId", installation).commit()) throw new IOException("无法保存轨迹来源编号");
        }
        // Mock is true if any sample is mock, false if every sample reports a value and none is
        // true, and null otherwise; samples [false, null] give null, and an empty list gives null.
        boolean allMock = !samples.isEmpty(), anyMock = false;
        for (ZallenoLocationSample sample : samples) { allMock &= sample.getMock() != null; anyMock |= Boolean.TRUE.equals(sample.getMock()); }
        return new JSONObject().put("source", source).put("installationId", installation)
                .put("mock", anyMock ? true : allMock ? false : JSONObject.NULL);
    }

    /**
     * Returns true after moving a cruise-sourced file to "<name>.retired", adding a random UUID to
     * the name if that file already exists; a failed rename throws so the upload loop records an
     * error and keeps the file.
     */
    public static boolean retireAutoTrack(File file, JSONObject body) throws IOException {
        JSONObject provenance = body.optJSONObject("provenance");
        if (provenance == null || !"android-cruise".equals(provenance.optString("source"))) return false;
        File retired = new File(file.getParentFile(), file.getName() + ".retired");
        if (retired.exists()) retired = new File(file.getParentFile(), file.getName() + "." + UUID.randomUUID() + ".retired");
        if (!file.renameTo(retired)) throw new IOException("无法归档旧自动巡航轨迹");
        return true;
    }

    public static void startUpload(android.content.Context context) {
        // The job is scheduled first, so pending files still get a retry if the immediate attempt
        // below is skipped or fails.
        scheduleUploadJob(context);
        try {
            if (context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, NavigationTrackUploadJob.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // An immediate upload runs only while some network is active; otherwise the scheduled
            // job handles it.
            if (manager == null || manager.getActiveNetwork() == null) return;
            uploadExecutor.execute(() -> uploadPendingTracks(context));
        } catch (RuntimeException error) { Log.w("NavigationTrack", "保留后台上传重试", error); }
    }

    public static void scheduleUploadJob(android.content.Context context) {
        // Record and recovering files count as well, because recovery turns them into pending
        // files later.
        File[] files = new File(context.getFilesDir(), "navigation-tracks").listFiles((d, n) -> n.endsWith(".pending") || n.endsWith(".record") || n.endsWith(".recovering"));
        if (files == null || files.length == 0) return;
        try {
            ComponentName component = new ComponentName(context, NavigationTrackUploadJob.class);
            if (context.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return;
            JobScheduler scheduler = (JobScheduler) context.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
            // Persisted across reboots, runs on any network, and backs off exponentially from 30
            // seconds.
            if (scheduler != null) scheduler.schedule(new JobInfo.Builder(BACKGROUND_JOB_ID, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException error) { Log.w("NavigationTrack", "后台任务暂不可用，轨迹已保留", error); }
    }

    /**
     * Converts one record file into "<id>.pending". Lines are parsed until the first one that is
     * not JSON; the record is deleted either when the pending file has been written or when the
     * track is too short to keep.
     */
    public static void finalizeTrack(File file, String fallbackReason) throws IOException, JSONException {
        JSONArray samples = new JSONArray(), plans = new JSONArray(), speech = new JSONArray(); JSONObject header = null, finish = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject item;
                try { item = new JSONObject(line); }
                // A malformed line ends the readable part of the record.
                catch (JSONException ignored) { break; }
                // The first parsed line is the header; later lines are sorted by their first
                // matching key, lines with none are ignored, and a later finish line replaces an
                // earlier one.
                if (header == null) header = item;
                else if (item.has("fix")) samples.put(item.getJSONObject("fix"));
                else if (item.has("plan")) plans.put(item.getJSONObject("plan"));
                else if (item.has("speech")) speech.put(item.getJSONObject("speech"));
                else if (item.has("finish")) finish = item.getJSONObject("finish");
            }
            // Fewer than two fixes or no plan makes the track worthless: the record is deleted and
            // nothing is queued.
            if (header == null || samples.length() < 2 || plans.length() == 0) { file.delete(); return; }
            // Mock is recomputed from each fix's "_mock" key with the same rule as
            // buildProvenance, and the key is removed so it is not uploaded.
            if (header.has("provenance")) {
                boolean allMock = true, anyMock = false;
                for (int i = 0; i < samples.length(); i++) {
                    JSONObject sample = samples.getJSONObject(i);
                    allMock &= sample.has("_mock") && !sample.isNull("_mock");
                    anyMock |= sample.optBoolean("_mock", false);
                    sample.remove("_mock");
                }
                header.getJSONObject("provenance").put("mock", anyMock ? true : allMock ? false : JSONObject.NULL);
            }
            // The server moves from the body into the pending wrapper, so it is not sent to the
            // server.
            String server = header.getString("server"); header.remove("server");
            // The estimated end is the latest of start, last fix, last plan and any speech time:
            // start 1000, last fix 5000, last plan 3000 and a speech at 6000 give 6000.
            long endedAt = Math.max(header.getLong("startedAt"), Math.max(samples.getJSONObject(samples.length() - 1).getLong("time"),
                    plans.getJSONObject(plans.length() - 1).getLong("time")));
            for (int i = 0; i < speech.length(); i++) endedAt = Math.max(endedAt, speech.getJSONObject(i).getLong("time"));
            String reason = fallbackReason;
            // A finish line replaces the estimate with its recorded end (never earlier than
            // startedAt), its elapsed time and its reason.
            if (finish != null) {
                endedAt = Math.max(header.getLong("startedAt"), finish.getLong("endedAt"));
                header.put("elapsedMillis", finish.getLong("elapsedMillis"));
                reason = finish.getString("reason");
            }
            header.put("endedAt", endedAt).put("endTimeEstimated", finish == null).put("reason", reason)
                    .put("samples", samples).put("plans", plans).put("speech", speech);
            // AtomicFile writes to a side file and commits it in finishWrite; on failure failWrite
            // discards it and the error is rethrown, leaving the record for a later retry.
            AtomicFile pending = new AtomicFile(new File(file.getParentFile(), header.getString("id") + ".pending"));
            FileOutputStream output = null;
            try { output = pending.startWrite(); output.write(new JSONObject().put("server", server).put("body", header).toString().getBytes(StandardCharsets.UTF_8)); pending.finishWrite(output); }
            catch (Exception error) { pending.failWrite(output); throw error; }
            // The record is deleted only after the pending file has been committed.
            file.delete();
        }
    }

    @Override public final void onRouteSelected(CueBuilder routePacket) {
        // The time is taken on the caller's thread; if no track is open when the task runs, the
        // route is dropped.
        long time = System.currentTimeMillis();
        ioExecutor.execute(() -> {
            if (recordFile == null) return;
            try {
                writePlan(routePacket, time, true);
                // currentRoute changes only once the plan line has been written.
                currentRoute = routePacket.route;
            } catch (IOException | JSONException error) {
                Log.w("NavigationTrack", "route plan not recorded", error);
            }
        });
    }

    public final void onLocation(ZallenoLocationSample fix, ZallenoRoute route) {
        long time = System.currentTimeMillis(); long elapsed = SystemClock.elapsedRealtime();
        // The timestamps are taken now and the rest of the work is done by NavigationTrackTask on
        // ioExecutor.
        ioExecutor.execute(new NavigationTrackTask(this, fix, route, time, elapsed, 1));
    }

    public final void writeRecord(JSONObject line) throws IOException {
        // Appends one line and fsyncs it; a crash can at worst truncate the last line, where
        // finalizeTrack stops reading.
        try (FileOutputStream output = new FileOutputStream(recordFile, true)) {
            output.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Does nothing unless a server is set and the route has at least two points; a null name
     * becomes a default and longer names are cut to 120 characters.
     */
    public final void startTrack(String name, ZallenoRoute route, long startedAt, long startElapsed) throws IOException, JSONException {
        String server = this.server;
        if (server != null && route != null && route.getGeometry().size() >= 2) {
            File trackDirectory = this.trackDirectory;
            trackDirectory.mkdirs();
            String id = UUID.randomUUID().toString();
            this.startElapsed = startElapsed;
            trackHeader = new JSONObject().put("id", id)
                    .put("name", name == null ? "导航行程" : name.substring(0, Math.min(120, name.length())))
                    .put("startedAt", startedAt).put("server", server).put("journeyId", journeyId).put("partIndex", partIndex);
            SharedPreferences prefs = context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE);
            String installation = prefs.getString("installationId", null);
            if (installation == null) {
                installation = UUID.randomUUID().toString();
                // commit is synchronous, and a failure throws before any record file is created.
                if (!prefs.edit().putString("installationId", installation).commit()) throw new IOException("无法保存轨迹来源编号");
            }
            // Mock starts as null; finalizeTrack replaces it with a value derived from the fixes.
            trackHeader.put("provenance",
                    new JSONObject().put("source", "android-navigation").put("installationId", installation)
                    .put("mock", JSONObject.NULL));
            File file = recordFile = new File(trackDirectory, id + ".record");
            fixCount = 0;
            planCount = 0;
            pointCount = 0;
            lastPointTime = 0L;
            currentRoute = null;
            speechCount = 0;
            lastPlanTime = 0L;
            // Registered before the first write, so a recorder constructed meanwhile leaves this
            // file alone during recovery.
            activeFilePaths.add(file.getAbsolutePath());
            writeRecord(trackHeader);
            // currentRoute was just cleared, so the initial plan is always written, with amended
            // false.
            if (route != currentRoute) {
                writePlan(new CueBuilder(route), startedAt, false);
                currentRoute = route;
            }
        }
    }

    public final void onStop(String reason) {
        // Both clocks are read now, so queued work does not shift the recorded end time.
        long time = System.currentTimeMillis(); long elapsed = SystemClock.elapsedRealtime();
        ioExecutor.execute(() -> {
            try {
                finishTrack(reason, time, elapsed);
            } catch (IOException | JSONException error) {
                Log.w("NavigationTrack", "track not finished", error);
            }
        });
    }

    /**
     * No-op without an open track. If writing or finalizing throws, recordFile and its active path
     * stay set.
     */
    public final void finishTrack(String reason, long endedAt, long elapsed) throws IOException, JSONException {
        if (recordFile == null) return;
        writeRecord(new JSONObject()
                .put("finish",
                new JSONObject().put("endedAt", endedAt).put("elapsedMillis", Math.max(0L, elapsed - startElapsed)).put("reason", reason)));
        finalizeTrack(recordFile, reason);
        activeFilePaths.remove(recordFile.getAbsolutePath());
        recordFile = null;
        currentRoute = null;
        // Schedules the upload job and tries an immediate upload of the new pending file.
        startUpload(context);
    }

    public final void writePlan(CueBuilder routePacket, long time, boolean amended) throws IOException, JSONException {
        // With previous 5000, time 5000 or 4000 becomes 5001, while 7000 stays 7000.
        long previousPlanTime = lastPlanTime;
        ZallenoRoute route = routePacket.route;
        // Plan times stay strictly increasing so speech entries can refer to them.
        lastPlanTime = Math.max(1L + previousPlanTime, time);
        JSONArray points = new JSONArray();
        for (ZallenoLatLng point : route.getGeometry()) {
            points.put(new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude()));
        }
        JSONArray cueArray = new JSONArray();
        List<NavStep> cues = routePacket.cues;
        for (NavStep cue : cues) {
            cueArray.put(new JSONObject().put("id", cue.id).put("kind", cue.phase.name()).put("index", cue.geometryIndex).put("action", cue.text)
                    .put("following", cue.suffix).put("trigger", cue.startMeters).put("target", cue.anchorMeters).put("expires", cue.endMeters));
        }
        // amendedFrom holds the previous plan's time for an amended plan and null for the initial
        // one.
        writeRecord(new JSONObject()
                .put("plan",
                new JSONObject().put("time", lastPlanTime).put("points", points).put("modelVersion", "time-v1.3")
                .put("predictedSeconds", route.getDurationSeconds()).put("distanceMeters", route.getDistanceMeters())
                .put("guidanceVersion", "guidance-20261025-context-v11")
                .put("amendedFrom", amended ? Long.valueOf(previousPlanTime) : JSONObject.NULL).put("routeSnapshot", app.navigation4.RouteCache.toJson(route))
                .put("cues", cueArray)));
        planCount++;
        pointCount += points.length();
        // Each cue is also logged as a "planned" speech line tied to this plan's time.
        for (NavStep cue : cues) {
            String reason = "路线编排 · " + cue.phase + " · 路程位置 " + Math.round(cue.anchorMeters) + " 米";
            writeSpeech(lastPlanTime, "planned", cue.text, cue.id, reason, null, null, Collections.emptyMap());
        }
    }

    /**
     * Appends one speech line if a track is open and the limits allow it. The time is clamped to
     * no earlier than the track start, text is cut to 300 characters and reason to 200; with 2500
     * lines written, planned entries are dropped while other types continue until 10000.
     */
    public final void writeSpeech(long time, String type, String text, int cueId, String reason, LocationFix fix, Double remainingMeters, Map metrics) throws IOException,
            JSONException {
        if (recordFile != null && speechCount < 10000 && (!"planned".equals(type) || speechCount < 2000)) {
            JSONObject speech = new JSONObject().put("time", Math.max(trackHeader.getLong("startedAt"), time))
                    .put("planTime", lastPlanTime).put("type", type)
                    .put("text", text == null ? "" : text.substring(0, Math.min(300, text.length()))).put("cueId", cueId)
                    .put("reason", reason != null ? reason.substring(0, Math.min(200, reason.length())) : "");
            if (fix != null) {
                double speed = fix.speedMps;
                // org.json rejects NaN and infinite doubles with a JSONException, so such values
                // are left out.
                if (!Double.isInfinite(speed) && !Double.isNaN(speed)) {
                    speech.put("speed", speed);
                }
                double accuracy = fix.accuracyMeters;
                if (!Double.isInfinite(accuracy) && !Double.isNaN(accuracy)) {
                    speech.put("accuracy", accuracy);
                }
            }
            if (remainingMeters != null) {
                double remaining = remainingMeters;
                if (!Double.isInfinite(remaining) && !Double.isNaN(remaining)) {
                    speech.put("remainingMeters", remainingMeters);
                }
            }
            // metrics must not be null; callers with no metrics pass an empty map.
            if (!metrics.isEmpty()) {
                speech.put("metrics", new JSONObject(metrics));
            }
            writeRecord(new JSONObject().put("speech", speech));
            speechCount++;
        }
    }

    @Override
    public final void reportEvent(String type, String text, int cueId, String reason, LocationFix fix, Double remainingMeters, Map metrics) {
        // The time is taken now, and DiagnosticRecordTask does the recording on ioExecutor.
        ioExecutor.execute(new DiagnosticRecordTask(this, System.currentTimeMillis(), type, text, cueId, reason, fix, remainingMeters, metrics));
    }

}
