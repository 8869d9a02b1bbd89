/*
 * Records a road track as a foreground service and keeps a JSON journal so that an interrupted
 * recording can be resumed. onCreate restores any journal into routePoints, samples and the
 * recording fields and marks it resumable. startRecording or resume then restarts the service with
 * the record action, and onStartCommand enters the foreground, posts the two tick tasks and starts
 * location updates. acceptSample filters each fix, starts a new segment after a gap, and promotes
 * fixes to route points. saveJournal hands snapshots of the lists to a single-thread executor, and
 * stopWithMessage ends recording and uploads the last segment.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import app.compat.AndroidCompatHelpers;
import app.input.CallbackDispatcher;
import app.data.ForegroundCompat;
import app.location.LocationClient;
import app.location.LocationRequest;
import app.location.UsageScope;
import app.navigation2.RouteMath;
import app.storage.NavInstructions;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.util.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoadRecordingService extends Service {
  /**
   * Also used as the PendingIntent request code in buildNotification.
   */
  private static final int NOTIFICATION_ID = 4818;
  private static final String ACTION_RECORD = "record-road";

  /**
   * Entries are cast to CacheHolder in notifyListeners, and their source receives onServiceUpdate.
   */
  public final HashSet listeners = new HashSet();
  /**
   * Holds only fixes that passed the accuracy, distance and speed checks in acceptSample, so it
   * can be shorter than samples.
   */
  public final ArrayList routePoints = new ArrayList();
  /**
   * Every fix that passed the first filter in acceptSample, including fixes with 20 to 100 m
   * accuracy that never become route points.
   */
  public final ArrayList samples = new ArrayList();
  /**
   * Runs the journal save tasks one at a time in submission order, so an older snapshot cannot
   * overwrite a newer one.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final LinkedHashMap pendingEntries = new LinkedHashMap();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public PowerManager.WakeLock wakeLock;
  public AtomicFile journalFile;
  public String recordingId;
  public String recordingJson;
  public String recordingGroupId;
  public String recordingName;
  public int segment;
  public String languageTag = "zh-CN";
  public String statusText = "";
  public String detailText = "";
  /**
   * Wall-clock time of the last reliable fix and the elapsedRealtime when it was taken. Zero for
   * lastAcceptedMillis means no fix yet, which blocks segment splitting.
   */
  public long lastAcceptedMillis;
  public long lastAcceptedElapsedMillis;
  /**
   * elapsedRealtime of the last saveJournal call, used to limit acceptSample saves to one every 5
   * s.
   */
  public long lastUpdateMillis;
  public boolean recording;
  public boolean backgroundActive;
  public boolean resumable;
  /**
   * While true, the next reliable fix starts a new segment, however short the gap.
   */
  public boolean resumePending;
  public boolean destroyed;
  public boolean signalLost;
  /** Set when location permission was withdrawn while recording; updates stay stopped. */
  public boolean waitingForPermission;
  /**
   * Last fix promoted to a route point. Distance and speed for the next candidate are measured
   * from it.
   */
  public ZallenoLocationSample lastAnchorSample;
  public LocationClient locationClient;
  /**
   * Both tasks are posted when background recording starts and removed in stopWithMessage and
   * onDestroy.
   */
  public final TickRunnable tickTask = new TickRunnable(this, 0);
  public final TickRunnable refreshTask = new TickRunnable(this, 1);

  @Override public final void onCreate() {
    super.onCreate();
    languageTag = MapRouteUtils.getLanguageTag(this);
    journalFile = new AtomicFile(new File(getFilesDir(), "active-road-recording.json"));
    try {
      JSONObject json = new JSONObject(new String(journalFile.readFully(), StandardCharsets.UTF_8));
      // getString throws if requestId is missing, so the generic catch below reports an unreadable
      // journal.
      recordingId = json.getString("requestId");
      recordingJson = json.toString();
      recordingGroupId = json.optString("recordingGroupId", recordingId);
      recordingName = json.optString("name");
      segment = json.optInt("recordingSegment", 1);
      JSONArray points = json.optJSONArray("points");
      JSONArray storedSamples = json.optJSONArray("samples");
      if (points != null) {
        for (int index = 0; index < points.length(); index++) {
          JSONObject point = points.getJSONObject(index);
          routePoints.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
        }
      }
      if (storedSamples != null) {
        for (int index = 0; index < storedSamples.length(); index++) {
          JSONObject sample = storedSamples.getJSONObject(index);
          // Speed and bearing default to 0. mock becomes null when it is absent or JSON null. The
          // two NaN fields are not stored in the journal.
          samples.add(new ZallenoLocationSample(new ZallenoLatLng(sample.getDouble("latitude"), sample.getDouble("longitude")),
              (float) sample.getDouble("accuracyMeters"), (float) sample.optDouble("speedMetersPerSecond", 0d),
              (float) sample.optDouble("bearingDegrees", 0d), sample.getLong("recordedAtMillis"),
              Float.NaN, Float.NaN, sample.has("mock") && !sample.isNull("mock") ? sample.getBoolean("mock") : null));
        }
      }
      // Restoring the last sample as anchor sets a non-zero lastAcceptedMillis, and together with
      // resumePending this makes the first reliable fix after resuming open a new segment.
      if (!samples.isEmpty()) {
        lastAnchorSample = (ZallenoLocationSample) samples.get(samples.size() - 1);
        lastAcceptedMillis = lastAnchorSample.getRecordedAtMillis();
      }
      resumable = true;
      resumePending = true;
      statusText = NavInstructions.lookupTranslation(languageTag, "发现未完成录制，可继续录制");
    } catch (FileNotFoundException ignored) {
      // No journal: nothing to restore.
    } catch (Exception error) {
      Log.w("RoadRecording", "Cannot restore recording journal", error);
      statusText = NavInstructions.lookupTranslation(languageTag, "已有轨迹已保留，请从已录线路查看");
    }
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":road-recording");
    // Not reference-counted, so a single release() frees the lock however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    locationClient = new LocationClient(this);
    locationClient.checkMainThread();
    locationClient.usageScope = UsageScope.COLLECTION;
    LocationRequest request = new LocationRequest();
    // One-second updates with cached fixes disabled, so only fresh positions reach acceptSample.
    request.setInterval(1000L);
    request.useCache = false;
    locationClient.setOptions(request);
    locationClient.setCallback(new CallbackDispatcher(0, this));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      AndroidCompatHelpers.noOp();
      notificationManager.createNotificationChannel(AndroidCompatHelpers.createRoadRecordingChannel(
          NavInstructions.lookupTranslation(languageTag, "线路录制")));
    }
  }

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts this sticky service. The restored journal
    // state is used, and the intent is rebuilt with the restored id.
    if (intent == null) {
      if (!canResume()) return START_NOT_STICKY;
      recording = true;
      resumePending = true;
      intent = new Intent(this, RoadRecordingService.class).setAction(ACTION_RECORD)
          .putExtra("recordingId", recordingId);
    }
    if (!ACTION_RECORD.equals(intent.getAction())) return START_NOT_STICKY;
    try {
      // Foreground is entered before the state checks because a service started with
      // startForegroundService must call startForeground promptly. It is dropped again if there is
      // nothing to record.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundCompat.startLocationForeground(this, buildNotification());
      } else {
        startForeground(NOTIFICATION_ID, buildNotification());
      }
      if (recordingJson == null || !recording) {
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      // A repeated start, or an intent whose id no longer matches because a segment split replaced
      // recordingId, keeps the service sticky without starting updates twice.
      if (backgroundActive || !Objects.equals(recordingId, intent.getStringExtra("recordingId"))) {
        return START_STICKY;
      }
      statusText = NavInstructions.lookupTranslation(languageTag, "线路录制中 · 锁屏后继续采集");
      backgroundActive = true;
      mainHandler.post(tickTask);
      mainHandler.post(refreshTask);
      locationClient.start();
      saveJournal(false);
      notifyListeners();
    } catch (RuntimeException error) {
      statusText = NavInstructions.lookupTranslation(languageTag, "无法启动后台录制：") + error.getMessage();
      saveJournal(false);
      recording = false;
      resumable = true;
      locationClient.stop();
      if (wakeLock.isHeld()) wakeLock.release();
      stopForeground(true);
      notifyListeners();
      stopSelf();
    }
    return recording ? START_STICKY : START_NOT_STICKY;
  }

  @Override public final IBinder onBind(Intent intent) { return new RecordingBinder(this); }

  @Override public final void onDestroy() {
    // Saving before executor.shutdown() lets the queued write still run, because shutdown still
    // executes tasks that were already submitted.
    if (recording) {
      saveJournal(false);
      recording = false;
    }
    if (wakeLock.isHeld()) wakeLock.release();
    destroyed = true;
    listeners.clear();
    mainHandler.removeCallbacksAndMessages(null);
    locationClient.destroy();
    executor.shutdown();
    super.onDestroy();
  }

  public final void resume() {
    if (!canResume()) return;
    recording = true;
    resumePending = true;
    backgroundActive = false;
    // Sets the elapsed-time reference to now, so time spent paused is not counted as time since
    // the last accepted fix.
    lastAcceptedElapsedMillis = SystemClock.elapsedRealtime();
    Intent intent = new Intent(this, RoadRecordingService.class).setAction(ACTION_RECORD)
        .putExtra("recordingId", recordingId);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AndroidCompatHelpers.startRoadRecordingForeground(this, intent);
      } else {
        startService(intent);
      }
    } catch (RuntimeException error) {
      recording = false;
      throw error;
    }
  }

  public final boolean canResume() { return resumable && !recording && recordingJson != null; }

  public final void startRecording(JSONObject payload) {
    // Refuses while a recording runs or a restorable journal exists; that one must be resumed or
    // stopped first.
    if (recording || canResume()) {
      throw new IllegalStateException(NavInstructions.lookupTranslation(languageTag, "已有线路正在录制"));
    }
    recordingId = payload.optString("requestId");
    // Accepts exactly 36 hex digits or hyphens, the length of a UUID string. Hyphen positions are
    // not checked.
    if (!recordingId.matches("[a-fA-F0-9-]{36}")) {
      throw new IllegalArgumentException(NavInstructions.lookupTranslation(languageTag, "线路编号无效"));
    }
    recordingGroupId = recordingId;
    recordingName = payload.optString("name").trim();
    if (recordingName.isEmpty()) {
      // Without a name, the default label plus the current month-day and hour:minute is used.
      recordingName = NavInstructions.lookupTranslation(languageTag, "录制线路 ")
          + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
    segment = 1;
    signalLost = false;
    lastAcceptedMillis = 0L;
    lastAcceptedElapsedMillis = SystemClock.elapsedRealtime();
    try {
      payload.put("name", recordingName).put("recordingGroupId", recordingGroupId)
          .put("recordingSegment", segment).put("recordingGapSeconds", 0);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    recordingJson = payload.toString();
    routePoints.clear();
    samples.clear();
    lastAnchorSample = null;
    lastUpdateMillis = 0L;
    detailText = "";
    Intent intent = new Intent(this, RoadRecordingService.class).setAction(ACTION_RECORD)
        .putExtra("recordingId", recordingId);
    // The flags and journal are set before the service start, because onStartCommand stops itself
    // when recording is false or recordingJson is null.
    recording = true;
    resumable = true;
    backgroundActive = false;
    saveJournal(false);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AndroidCompatHelpers.startRoadRecordingForeground(this, intent);
      } else {
        startService(intent);
      }
    } catch (RuntimeException error) {
      // resumable stays true and the journal is already saved, so after a failed start canResume
      // returns true.
      recording = false;
      throw error;
    }
  }

  public final void acceptSample(ZallenoLocationSample sample) {
    if (!recording || sample == null || sample.getLocation() == null) return;
    float accuracy = sample.getAccuracyMeters();
    // A fix is dropped if its accuracy is not in (0, 100] m, its time is more than 10 s from the
    // device clock, or it is not strictly newer than the last stored sample. For example, a fix
    // stamped 12 s ago is ignored.
    if (Float.isInfinite(accuracy) || Float.isNaN(accuracy) || sample.getAccuracyMeters() <= 0f
        || sample.getAccuracyMeters() > 100f
        || Math.abs(System.currentTimeMillis() - sample.getRecordedAtMillis()) > 10_000L
        || !samples.isEmpty() && sample.getRecordedAtMillis()
        <= ((ZallenoLocationSample) RouteMath.fromEnd(samples, 1)).getRecordedAtMillis()) return;
    // A reliable fix after a long gap (or after resuming) starts a new segment.
    if (sample.getAccuracyMeters() <= 20f && lastAcceptedMillis > 0L
        && (resumePending || sample.getRecordedAtMillis() - lastAcceptedMillis > 30_000L)) {
      // Integer division truncates. If the last accepted fix was at 100000 ms and this fix is at
      // 145500 ms, the gap is 45 s.
      long gapSeconds = Math.max(0L, (sample.getRecordedAtMillis() - lastAcceptedMillis) / 1000L);
      resumePending = false;
      // Runs before recordingJson and the lists are replaced, so the finished segment is saved and
      // uploaded with its own points.
      saveJournal(true);
      try {
        JSONObject payload = new JSONObject(recordingJson);
        // Each segment gets a fresh id, while recordingGroupId stays the same and links the
        // segments.
        recordingId = UUID.randomUUID().toString();
        segment++;
        payload.put("requestId", recordingId)
            .put("name", recordingName + NavInstructions.lookupTranslation(languageTag, " · 第")
                + segment + NavInstructions.lookupTranslation(languageTag, "段"))
            .put("recordingSegment", segment)
            .put("recordingGapSeconds", gapSeconds)
            .put("points", new JSONArray())
            .put("samples", new JSONArray())
            .remove("pendingSubmission");
        // The new segment's payload is seeded with this fix. NaN or infinite speed and bearing are
        // written as 0.
        payload.put("fixes", new JSONArray()
                .put(new JSONObject().put("latitude", sample.getLocation().getLatitude())
                    .put("longitude", sample.getLocation().getLongitude())
                    .put("accuracyMeters", sample.getAccuracyMeters())
                    .put("speedMetersPerSecond", Float.isInfinite(sample.getSpeedMetersPerSecond())
                        || Float.isNaN(sample.getSpeedMetersPerSecond())
                        ? 0d : sample.getSpeedMetersPerSecond())
                    .put("bearingDegrees", Float.isInfinite(sample.getBearingDegrees())
                        || Float.isNaN(sample.getBearingDegrees())
                        ? 0d : sample.getBearingDegrees())
                    .put("recordedAtMillis", sample.getRecordedAtMillis())))
            .put("manuallyAdjusted", false)
            .put("picked", new JSONObject().put("latitude", sample.getLocation().getLatitude())
                .put("longitude", sample.getLocation().getLongitude()));
        recordingJson = payload.toString();
        // The lists are emptied and the anchor is cleared, so the triggering sample added below
        // becomes the first route point of the new segment.
        routePoints.clear();
        samples.clear();
        lastAnchorSample = null;
        lastUpdateMillis = 0L;
      } catch (JSONException error) {
        stopWithMessage(NavInstructions.lookupTranslation(languageTag, "无法续录，已有轨迹已保留"));
        // The sample is discarded; stopWithMessage has already ended the recording.
        return;
      }
    }
    samples.add(sample);
    // Fixes worse than 20 m are kept in samples only. They never move the anchor or the
    // lastAccepted times.
    if (sample.getAccuracyMeters() <= 20f) {
      double distanceMeters = lastAnchorSample == null ? 0d
          : MapUtils.haversineDistance(lastAnchorSample.getLocation(), sample.getLocation());
      long elapsedMillis = lastAnchorSample == null ? 0L
          : sample.getRecordedAtMillis() - lastAnchorSample.getRecordedAtMillis();
      // A fix becomes a route point only if it moved far enough at a plausible speed.
      if (lastAnchorSample == null || elapsedMillis >= 800
          && distanceMeters >= 1d
          && distanceMeters / (elapsedMillis / 1000d) <= 60d) {
        routePoints.add(sample.getLocation());
        lastAnchorSample = sample;
        lastAcceptedMillis = sample.getRecordedAtMillis();
        lastAcceptedElapsedMillis = SystemClock.elapsedRealtime();
        signalLost = false;
      } else if (distanceMeters < 1d) {
        lastAcceptedMillis = sample.getRecordedAtMillis();
        lastAcceptedElapsedMillis = SystemClock.elapsedRealtime();
        signalLost = false;
      }
    }
    statusText = buildStatusText();
    if (SystemClock.elapsedRealtime() - lastUpdateMillis >= 5_000L) saveJournal(false);
    notifyListeners();
  }

  public final void stopWithMessage(String message) {
    // A repeated call skips the cleanup but still updates the status text and stops the service.
    if (recording || resumable) {
      recording = false;
      resumable = false;
      locationClient.stop();
      mainHandler.removeCallbacks(tickTask);
      mainHandler.removeCallbacks(refreshTask);
      if (wakeLock.isHeld()) wakeLock.release();
      // Because recording is already false, this save passes true for both flags in
      // RecordingSaveTask.
      saveJournal(true);
    }
    // With more than one segment, the status adds the segment count and notes that the gaps
    // between segments stay unconnected.
    statusText = message + (segment > 1
        ? NavInstructions.lookupTranslation(languageTag, " · 共") + segment
        + NavInstructions.lookupTranslation(languageTag, "段，缺口未连接，可在已录线路查看")
        : "");
    notifyListeners();
    stopForeground(true);
    stopSelf();
  }

  public final void saveJournal(boolean upload) {
    // Nothing is saved before the first recording exists.
    if (recordingJson == null) return;
    lastUpdateMillis = SystemClock.elapsedRealtime();
    long savedAtMillis = System.currentTimeMillis();
    // The lists are copied so that later changes on the main thread do not affect the queued task.
    // The last argument is true only when uploading after recording has stopped.
    executor.execute(new RecordingSaveTask(this, recordingJson,
        new ArrayList(routePoints), new ArrayList(samples), savedAtMillis, upload, upload && !recording));
  }

  public final void notifyListeners() {
    // The notification is refreshed only while recording; after a stop it is left to
    // stopForeground.
    if (recording) {
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }
    // The loop runs over a copy, so a listener can unregister during its callback without a
    // ConcurrentModificationException.
    ArrayList snapshot = new ArrayList(listeners);
    for (Object listener : snapshot) ((CacheHolder) listener).source.onServiceUpdate(this);
  }

  public final Notification buildNotification() {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? AndroidCompatHelpers.createRoadRecordingBuilder(this)
        : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(NavInstructions.lookupTranslation(languageTag, "线路录制中"))
        .setContentText(buildSubtitle()).setOngoing(true).setOnlyAlertOnce(true);
    if (launch != null) {
      // SINGLE_TOP reuses an activity already on top. FLAG_IMMUTABLE is required for
      // PendingIntents on newer Android versions.
      builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID,
          launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT
              | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  public final String buildSubtitle() {
    return statusText + (detailText.isEmpty() ? "" : " · " + detailText);
  }

  public final String buildStatusText() {
    // For example, segment 2 with 15 route points gives "第 2 段 · 15 个定位点 · 后台持续录制" before
    // translation.
    return signalLost
        ? NavInstructions.lookupTranslation(languageTag, "GPS信号中断 · 等待可靠定位自动续录")
        : String.format(Locale.ROOT, NavInstructions.lookupTranslation(languageTag,
            "第 %d 段 · %d 个定位点 · 后台持续录制"), segment, routePoints.size());
  }
}
