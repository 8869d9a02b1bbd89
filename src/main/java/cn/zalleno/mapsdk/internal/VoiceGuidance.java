/*
 * Turns navigation progress updates into spoken prompts and manages their whole playback lifecycle
 * on the main thread. onNavigationProgress either asks a PromptPlanner built from the route's cues
 * for the next prompt, or, when there is no planner, derives a simple distance-banded prompt
 * itself. Every prompt goes through announce, which tears down any audio in flight and then plays
 * the text either as recorded clip keys on fallbackExecutor (speak) or through TextToSpeech
 * synthesized to a file and played with MediaPlayer. The outcome of each playback feeds back into
 * the planner in onPlaybackFinished. Most fields are main-thread state; lock guards only the track
 * and file sets, and the sequence counter is bumped whenever running speech is abandoned.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.input.CallbackDispatcher;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import app.compat.AndroidCompatHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.offline2.DispatchRunnable;

public final class VoiceGuidance {
    private static final String TAG = "ZallenoVoice";
    /**
     * Minimum gap between two prompts of the planner-less path in onNavigationProgress, checked
     * against lastPromptTime.
     */
    private static final long QUEUED_PROMPT_TIMEOUT_MS = 8_000;
    /**
     * After a refused focus request, requestAudioFocus makes no new request until this much time
     * has passed.
     */
    private static final long FOCUS_FAILURE_TIMEOUT_MS = 5_000;
    /**
     * When focusPending has had no focus callback for this long and the audio mode is normal,
     * onNavigationProgress clears the pending state.
     */
    private static final long FOCUS_RECOVERY_STALE_MS = 15_000;
    /**
     * Delay after which the DeferredCallback posted by createTts runs for that engine session.
     */
    private static final long TTS_INIT_TIMEOUT_MS = 2_500;
    /**
     * The unstable-signal prompt in onSignalStatus is repeated at most once per this interval
     * (three minutes).
     */
    private static final long ROAD_CHECKPOINT_INTERVAL_MS = 180_000;
    /**
     * Cooldown for the armed route-start cue after a completed playback; a failed playback uses 3
     * 000 ms instead.
     */
    private static final long POST_REROUTE_QUIET_MS = 1_500;
    private static final long SYNTHESIS_TIMEOUT_MS = 3_500;
    /**
     * Clamp range for speedFactor in onPlaybackStarted; the ceiling also caps the speed scale
     * given to LocationFix, whose floor there is 0.2 instead.
     */
    private static final double SPEED_FLOOR = 0.35;
    private static final double SPEED_CEILING = 3.0;
    private static final int FILE_BUFFER_BYTES = 8192;
    /**
     * Cap for readFileBytes, 24 × 1024 × 1024 = 25 165 824 bytes.
     */
    private static final int MAX_PLAYBACK_BYTES = 24 * 1024 * 1024;
    /**
     * Shared by every instance; core size 0 with one maximum thread and an unbounded queue runs
     * tasks one at a time in submission order, and the thread exits after 2 s idle. Used for track
     * releases and file deletes so they stay off the main thread.
     */
    public static final ThreadPoolExecutor SPEECH_EXECUTOR = new ThreadPoolExecutor(
            0,
            1,
            2,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new app.navigation2.NamedThreadFactory(8)
    );

    public final Context context;
    public final AudioManager audioManager;
    public final AudioAttributes audioAttributes;
    /**
     * All timeouts are posted here, and the device callback is registered on it, so they run on
     * the main thread with the rest of the state.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled once by initTts with the package names of installed speech services, duplicates
     * removed and discovery order kept.
     */
    public final ArrayList<String> engineNames = new ArrayList<>();
    /**
     * One thread plus a queue of one: while a task runs and another waits, a further submit is
     * refused with RejectedExecutionException by the default policy. Only used for building cues
     * of a new route.
     */
    public final ThreadPoolExecutor routeExecutor = new ThreadPoolExecutor(
            1,
            1,
            10,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            new app.navigation2.NamedThreadFactory(6)
    );
    /**
     * Runs the clip task submitted by submitRouteTask; submitRouteTask enables core timeout so the
     * idle thread ends after 10 s.
     */
    public final ThreadPoolExecutor fallbackExecutor = new ThreadPoolExecutor(
            1,
            1,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new app.navigation2.NamedThreadFactory(7)
    );
    public final AudioFocusListener focusListener = new AudioFocusListener(this);
    /**
     * Output device ids seen last; checkDeviceChange compares the current set against it.
     */
    public final HashSet<Integer> knownDevices = new HashSet<>();
    public final AudioDeviceWatcher deviceCallback = new AudioDeviceWatcher(this);
    public final StringCallback listener;
    /**
     * Guards activeTracks and speechFiles, which release empties under it.
     */
    public final Object lock = new Object();
    public final HashSet<AudioTrack> activeTracks = new HashSet<>();
    public final HashSet<File> speechFiles = new HashSet<>();

    public volatile boolean enabled;
    public TextToSpeech tts;
    public boolean ttsReady;
    public boolean announcing;
    public String currentUtteranceId;
    public String currentText;
    public String pendingText;
    public Future<?> speakFuture;
    public Future<?> routeFuture;
    public MediaPlayer player;
    public boolean compatPlayback;
    public boolean useDirectSpeech;
    public PlaybackStallWatchdog playbackTimeout;
    public DeferredCallback ttsTimeout;
    public PlaybackTimeoutTask playerTimeout;
    public DispatchRunnable synthTimeout;
    public AudioTrack audioTrack;
    public long playbackStartTime;
    /**
     * Below zero means not measured, shown that way in buildDiagnosticsText.
     */
    public int peakSignal = -1;
    public String lastError = "无";
    public File speechFile;
    /**
     * Bumped by every engine creation, reset, language change and release; createTts hands the new
     * value to the init listener and timeout it creates.
     */
    public int sessionId;
    /**
     * onUtteranceDone allows one engine reinitialisation per prompt before falling back to clips;
     * announce resets it.
     */
    public int retryCount;
    public int engineIndex;
    public volatile boolean stopped;
    public volatile String language = "zh";
    /**
     * Running estimate in seconds blended in onPlaybackStarted and clamped to
     * SPEED_FLOOR..SPEED_CEILING; it is added as extra seconds to the speaking margin and, clamped
     * to 0.2..3.0, passed as the speed scale of each LocationFix.
     */
    public double speedFactor;
    public app.navigation.NavigationHelper pendingCue;
    public boolean speaking;
    public boolean paused;
    public boolean speechStarted;
    public boolean rerouting;
    /**
     * Bumped by setRoute and release and passed to the route-building task.
     */
    public long generation;
    public ZallenoRoute route;
    public CueBuilder currentRoute;
    public PromptPlanner activeGuidance;
    public CueBuilder pendingRoute;
    public androidx.activity.m_2 activeCue;
    public double remainingMeters;
    public long requestId;
    public long requestTime;
    public long lastPromptTime;
    public long cooldownUntil;
    /**
     * While true, the route-start cue in pendingCue may be replayed by the backup branch of
     * onNavigationProgress; starting that cue or any reset clears it.
     */
    public boolean cueArmed;
    /**
     * Set 3 s ahead by a failed playback; onSignalStatus stays silent until then.
     */
    public long suppressUntil;
    /**
     * Earliest time for a new focus request, and a gate for onNavigationProgress and
     * onSignalStatus.
     */
    public long focusRetryAt;
    public boolean focusPending;
    public long lastFocusCallbackTime;
    public int audioFocusResult;
    public String outputDeviceName = "未确认";
    public String statusText = "尚未播放";
    public Runnable pendingCallback;
    public LocationFix lastFix;
    public ZallenoNavigationProgress navProgress;
    public long fixTime;
    public String lastCompletedText;
    public AudioFocusRequest focusRequest;
    public boolean hasFocus;
    public volatile int sequence;
    public String skipGuidanceText;
    public BooleanSupplier skipCondition;
    public String lastStateMessage;
    public ReportCallback diagnosticsListener;

    /** The recorded voice clips, opened on first use by the clip task. */
    public OpusClipCache cueSource;

    /**
     * Its map holds, per maneuver index, the highest distance level already spoken by the
     * planner-less path, and its flag records that the start-position prompt was given.
     */
    public final GuidanceCodec cueState = new GuidanceCodec();
    public final StillnessTracker gpsStability;

    /**
     * The -1 values mark the tracker's times as never seen. Playback mode comes from a private
     * preference defaulting to true, and useDirectSpeech starts true, so first prompts use
     * recorded clips rather than the speech engine.
     */
    public VoiceGuidance(Context context, boolean enabled, StringCallback listener) {
        StillnessTracker tracker = new StillnessTracker();
        tracker.stillSince = -1L;
        tracker.lastSampleTime = -1L;
        tracker.lastEventTime = -1L;
        gpsStability = tracker;
        speedFactor = 1.2;
        lastStateMessage = "";
        this.context = context.getApplicationContext();
        this.enabled = enabled;
        this.compatPlayback = this.context.getSharedPreferences("zalleno-voice", Context.MODE_PRIVATE)
                .getBoolean("pcm", true);
        this.listener = listener;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // Device ids are captured before the callback is registered so the first callback
            // compares against the devices present at construction.
            knownDevices.addAll(currentDeviceIds());
            audioManager.registerAudioDeviceCallback(deviceCallback, handler);
        }

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        useDirectSpeech = true;
    }

    /**
     * Reads the whole file into memory in FILE_BUFFER_BYTES chunks and throws once the collected
     * size goes over MAX_PLAYBACK_BYTES; a file of exactly the cap is accepted. Both streams are
     * closed by try-with-resources even on failure.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[FILE_BUFFER_BYTES];
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > MAX_PLAYBACK_BYTES) {
                    throw new IOException("Speech file too large");
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Releases on the shared executor; a runtime exception from release is swallowed so it cannot
     * end the worker thread.
     */
    public static void releaseTrack(AudioTrack track) {
        Runnable command = () -> {
            try {
                track.release();
            } catch (RuntimeException ignored) {
            }
        };

        SPEECH_EXECUTOR.execute(command);
    }

    public static String describeDevice(AudioDeviceInfo device) {
        if (device == null) {
            return "系统未返回输出设备";
        }
        return device.getProductName() + "（类型 " + device.getType() + "）";
    }

    /**
     * Returns the first run of ASCII digits before the first "米", or -1 when "米" is absent or
     * first, when the text contains "公里", or when no digit precedes it. Example: "沿当前道路继续行驶300米"
     * gives 300; "1.5公里" gives -1.
     */
    public static int parseMeters(String text) {
        int marker = text.indexOf("米");
        if (marker <= 0 || text.contains("公里")) {
            return -1;
        }

        int value = 0;
        boolean found = false;

        for (int i = 0; i < marker; i++) {
            char current = text.charAt(i);
            if (current >= '0' && current <= '9') {
                value = value * 10 + current - '0';
                found = true;
            } else if (found) {
                break;
            }
        }

        return found ? value : -1;
    }

    /**
     * Reacts to a changed set of output devices, compared without regard to order, by dropping the
     * prompt in progress without keeping focus and moving focusRetryAt at least 1.5 s ahead, so
     * the next prompt waits for a new location on the new device.
     */
    public static void checkDeviceChange(VoiceGuidance voice) {
        if (voice.stopped) {
            return;
        }

        Set<Integer> currentDevices = voice.currentDeviceIds();

        if (!currentDevices.equals(voice.knownDevices)) {
            voice.knownDevices.clear();
            voice.knownDevices.addAll(currentDevices);
            voice.interruptSpeech("音频输出设备变化，等待新定位重新评估提示", false);
            voice.focusRetryAt = Math.max(
                    voice.focusRetryAt,
                    SystemClock.elapsedRealtime() + 1_500L
            );
        }
    }

    /**
     * Builds an ordered map of numeric values from the current request, last location, progress
     * and target step, then hands it unmodifiable to diagnosticsListener together with the step id
     * (-1 without a step) and remaining meters. Nothing is built when no listener is set.
     */
    public final void reportDiagnostics(String kind, String text, String message, NavStep cue) {
        NavStep target = cue;

        if (diagnosticsListener == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        CueBuilder routeCues = currentRoute;
        ZallenoNavigationProgress progress = navProgress;
        LocationFix fix = lastFix;
        // Seconds since lastFix was stored; added to the location's own age, e.g. stored 2 s ago
        // with age 1.5 s gives 3.5 s, and reliable is 1 only for a usable location at most 5 s
        // old.
        double fixElapsedSeconds = Math.max(0L, now - fixTime) / 1_000.0;
        double waitMillis = Math.max(0L, now - requestTime);
        double sincePreviousSeconds = playbackStartTime == 0L ? -1.0 : (now - playbackStartTime) / 1_000.0;

        LinkedHashMap<String, Double> values = new LinkedHashMap<>();
        MapUtils.putFiniteDouble(values, "requestId", requestId);
        MapUtils.putFiniteDouble(values, "waitMillis", Math.max(0.0, waitMillis));

        if (sincePreviousSeconds >= 0.0) {
            MapUtils.putFiniteDouble(values, "sincePreviousStartSeconds", sincePreviousSeconds);
        }

        if (fix != null) {
            double ageSeconds = Math.max(0.0, fixElapsedSeconds) + fix.ageSeconds;
            MapUtils.putFiniteDouble(values, "fixAgeSeconds", ageSeconds);
            MapUtils.putFiniteDouble(values, "speed", fix.speedMps);
            MapUtils.putFiniteDouble(values, "accuracy", fix.accuracyMeters);
            MapUtils.putFiniteDouble(values, "reliable", fix.usable && ageSeconds <= 5.0 ? 1.0 : 0.0);
        }

        if (progress != null) {
            MapUtils.putFiniteDouble(values, "latitude", progress.getLocation().getLatitude());
            MapUtils.putFiniteDouble(values, "longitude", progress.getLocation().getLongitude());
        }

        if (cue != null) {
            MapUtils.putFiniteDouble(values, "cueKind", cue.phase.ordinal());
        }

        // Cruise steps still report their kind above but carry no distance target.
        if (cue != null && cue.phase == NavPhase.CRUISE) {
            target = null;
        }

        // A leg cue only has a distance target when the spoken text names one ahead.
        if (target != null && target.phase == NavPhase.LEG) {
            if (routeCues != null && progress != null && text != null && text.contains("前方")) {
                // A leg step is replaced by the critical step at the traveled distance along the
                // current route.
                target = routeCues.findCriticalAt(routeCues.traveledMeters(progress));
            } else {
                target = null;
            }
        }

        if (routeCues != null && target != null) {
            double cueMeters = target.anchorMeters;
            MapUtils.putFiniteDouble(values, "targetMeters", cueMeters);

            if (progress != null) {
                double traveledMeters = routeCues.traveledMeters(progress);
                double distanceMeters = cueMeters - traveledMeters;
                MapUtils.putFiniteDouble(values, "travelMeters", traveledMeters);
                MapUtils.putFiniteDouble(values, "distanceToCueMeters", distanceMeters);

                if (fix != null) {
                    double ageSeconds = Math.max(0.0, fixElapsedSeconds) + fix.ageSeconds;
                    double speedMps = fix.speedMps;
                    // Distance corrected for movement since the location was taken: 200 m left, 3
                    // s old at 10 m/s gives 170 m, and 17 s to the step; the time is only reported
                    // at 1.2 m/s or faster.
                    double estimatedMeters = distanceMeters - ageSeconds * speedMps;
                    MapUtils.putFiniteDouble(values, "estimatedDistanceToCueMeters", estimatedMeters);

                    if (speedMps >= 1.2) {
                        MapUtils.putFiniteDouble(values, "secondsToCue", estimatedMeters / speedMps);
                    }
                }
            }
        }

        // The first spoken "前方N米" distance is reported, so it can be compared with the computed
        // distances.
        Matcher matcher = Pattern.compile("前方(\\d+)米").matcher(text == null ? "" : text);
        if (matcher.find()) {
            MapUtils.putFiniteDouble(values, "spokenDistanceMeters", Double.parseDouble(matcher.group(1)));
        }

        Map<String, Double> snapshot = Collections.unmodifiableMap(values);

        // A failing listener is logged and never reaches the navigation caller.
        try {
            ReportCallback callback = diagnosticsListener;
            int index = cue == null ? -1 : cue.id;
            LocationFix currentFix = lastFix;
            ZallenoNavigationProgress currentProgress = navProgress;
            callback.reportEvent(kind, text, index, message, currentFix,
                    currentProgress == null ? null : Double.valueOf(currentProgress.getRemainingMeters()), snapshot);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Diagnostic listener failed", exception);
        }
    }

    /**
     * Normalises the language and does nothing when it already matches. Otherwise the prompt in
     * progress is dropped, sessionId moves on so the values held by a pending engine init no
     * longer match it, the engine is shut down, and speech returns to recorded clips until initTts
     * runs again.
     */
    public final void setLanguage(String language) {
        String target = MapUtils.getVoiceLocale(language);

        if (target.equals(this.language)) {
            return;
        }

        interruptSpeech("导航播报语言已切换", false);
        this.language = target;
        sessionId += 1;
        cancelTtsTimeout();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        ttsReady = false;
        useDirectSpeech = true;
    }

    /**
     * Creates the route-start cue from the route totals and arms it so the backup branch of
     * onNavigationProgress can replay it, then speaks it at once; a zero media volume is reported
     * to the listener first.
     */
    public final void onRouteStarted(double totalDistance, long totalTimeMillis) {
        System.currentTimeMillis();
        TimeZone.getDefault();
        pendingCue = new app.navigation.NavigationHelper(totalDistance, totalTimeMillis);
        cueArmed = enabled && !stopped;
        cooldownUntil = 0;
        announcing = true;

        if (audioManager != null && audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC) == 0) {
            listener.onResult("媒体音量为 0，请调高手机媒体音量");
        }

        announce((String) pendingCue.target);
    }

    /**
     * Refused when disabled or stopped, or while speaking unless force is set; returns whether the
     * text was handed to announce.
     */
    public final boolean announceIfIdle(String text, boolean force) {
        if (!enabled || stopped || speaking && !force) {
            return false;
        }

        announcing = true;
        announce(text);
        return true;
    }

    /**
     * Same gate as announceIfIdle; the stored condition lets checkPromptStillValid and
     * isPromptStillCurrent drop this text once the supplier returns false while it is still the
     * current text.
     */
    public final boolean announceWithSkip(String text, boolean force, BooleanSupplier skip) {
        if (!enabled || stopped || speaking && !force) {
            return false;
        }

        skipCondition = skip;
        skipGuidanceText = text;
        announcing = true;
        announce(text);
        return true;
    }

    public final void onSignalStatus(String text) {
        // The unstable-signal text is spoken only when idle, outside focus and failure waits,
        // after a still period of at least 10 s, when the tracker's lastSampleTime is unset and
        // its last event was at least ROAD_CHECKPOINT_INTERVAL_MS ago. Example: still since 0 and
        // no earlier event, a call at 12 s speaks and records 12 000, so the next one can come at
        // 192 000.
        if ("定位信号不稳定，请留意道路".equals(text)) {
            long now = SystemClock.elapsedRealtime();
            gpsStability.update(now, true);

            if (enabled && !stopped && !speaking && !focusPending && now >= focusRetryAt
                    && now >= suppressUntil) {
                StillnessTracker tracker = gpsStability;
                if (tracker.lastSampleTime < 0L) {
                    long stillSince = tracker.stillSince;
                    if (stillSince >= 0L && now - stillSince >= 10_000L) {
                        long pendingSince = tracker.lastEventTime;
                        if (pendingSince < 0L || now - pendingSince >= ROAD_CHECKPOINT_INTERVAL_MS) {
                            tracker.lastEventTime = now;
                            announcing = true;
                            announce("定位信号不稳定，请留意道路");
                        }
                    }
                }
            }

            return;
        }

        // Other texts are spoken unless they are the direction-confirmation text, fall inside the
        // failure quiet time, repeat the text that last completed, or repeat what is being spoken;
        // while speaking, only the U-turn text may replace the current prompt.
        if (text != null
                && !"正在确认行驶方向，请留意路线".equals(text)
                && enabled
                && !stopped
                && SystemClock.elapsedRealtime() >= suppressUntil
                && !text.equals(lastCompletedText)
                && (!speaking || !text.equals(currentText))) {
            if (speaking && !text.equals("请在允许掉头的位置掉头")) {
                return;
            }

            announcing = true;
            announce(text);
        }
    }

    /**
     * Speaks the side text and disarms the route-start cue. The callback is stored after announce
     * because announce clears pendingCallback; it then runs when playback finishes or is
     * interrupted, and runs at once when voice is off.
     */
    public final void announceReroute(boolean side, Phrasing direction, Runnable callback) {
        cueArmed = false;
        announcing = true;
        announce(ArrivalTracker.describeSide(direction, side));

        if (enabled && !stopped) {
            pendingCallback = callback;
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Main per-update entry. It keeps the route and its cues in step with the selected route,
     * stores a speed-scaled copy of the location, publishes state changes, and then either asks
     * the planner for a prompt or falls back to distance levels computed here. At most one prompt
     * is started per call.
     */
    public final void onNavigationProgress(
            ZallenoNavigationProgress progress,
            ZallenoRoute selected,
            LocationFix rawFix,
            Phrasing direction,
            boolean directionConfident
    ) {
        if (route != selected && selected != null && activeGuidance != null && !rerouting) {
            // A new route while guiding: its cues are built on routeExecutor (kind 6, then kind 7
            // hands them to setRoute) and swapped in below once nothing is being spoken.
            route = selected;
            rerouting = true;
            routeFuture = routeExecutor.submit(new app.delivery.ui.JourneySessionFactory(this, generation, selected, 6));
        } else if (route != selected || activeGuidance == null && !rerouting) {
            setRoute(selected == null ? null : new CueBuilder(selected, RouteComplexity.fromRoute(selected, false)));
        }

        double speedScale = Math.max(0.2, Math.min(SPEED_CEILING, speedFactor));
        MapUtils.getVoiceLocale(rawFix.label);
        // The copy keeps every raw field except the speed scale, now clamped speedFactor, and the
        // label, which becomes the current language.
        LocationFix fix = new LocationFix(
                rawFix.speedMps,
                rawFix.bearingDeg,
                rawFix.ageSeconds,
                rawFix.accuracyMeters,
                rawFix.timestampMillis,
                rawFix.fresh,
                rawFix.usable,
                speedScale,
                rawFix.valid,
                language
        );

        lastFix = fix;
        navProgress = progress;
        fixTime = SystemClock.elapsedRealtime();

        // While new cues are being built, only the latest location and progress are kept; no
        // prompt is chosen.
        if (rerouting) {
            return;
        }

        // Swap in the pending route while carrying over what was already announced.
        if (pendingRoute != null && activeGuidance != null && !speaking && activeCue == null
                && fix.fresh && fix.usable && !progress.isOffRoute()) {
            // progress runs along the selected route, whose cues are the pending ones.
            double traveledMeters = pendingRoute.traveledMeters(progress);
            PromptPlanner previous = activeGuidance;
            CueBuilder nextRoute = pendingRoute;
            // Unmatched new steps this close past the furthest progress are treated as already
            // passed: at 10 m/s the radius is max(30, 80) = 80 m.
            double searchRadius = Math.max(30.0, fix.speedMps * 8.0);
            // Precondition: the old planner must not still hold a prompt, because its carried
            // state would then refer to audio of the old cues.
            if (previous.lastPrompt != null) {
                throw new IllegalStateException("Finish active audio before replacing guidance");
            }

            PromptPlanner guidance = new PromptPlanner(nextRoute);
            guidance.lastPromptTime = previous.lastPromptTime;
            guidance.startTimeMs = previous.startTimeMs;
            guidance.routeLength = previous.routeLength;
            guidance.progressDistance = traveledMeters;
            guidance.maxProgress = Math.max(previous.maxProgress, traveledMeters);
            guidance.hasStarted = previous.hasStarted;
            guidance.reportedIds = previous.reportedIds;
            RecordingStateTracker previousModel = previous.speedModel;
            RecordingStateTracker model = new RecordingStateTracker(
                    previousModel.baseDistance, previousModel.minSpeed, previousModel.baseIntervalMs);
            model.lastTriggerTime = previousModel.lastTriggerTime;
            model.startDistance = previousModel.startDistance;
            model.startDelayMs = previousModel.startDelayMs;
            model.lastSampleTime = previousModel.lastSampleTime;
            model.lastFixTime = previousModel.lastFixTime;
            model.active = previousModel.active;
            model.maxSpeed = previousModel.maxSpeed;
            model.lastSpeed = previousModel.lastSpeed;
            model.lastMoveTime = previousModel.lastMoveTime;
            model.mode = previousModel.mode;
            model.pendingMode = previousModel.pendingMode;
            model.modeSince = previousModel.modeSince;
            model.modeDistance = previousModel.modeDistance;
            guidance.speedModel = model;
            guidance.canRecover = previous.canRecover;

            // Old steps are indexed by phase, text and whole meter of the anchor, so a step
            // repeated by the new cue list can be recognised.
            HashMap<String, List<NavStep>> oldByIdentity = new HashMap<>();
            for (NavStep oldCue : (List<NavStep>) previous.route.cues) {
                String identity = oldCue.phase + "|" + oldCue.text + "|" + (long) Math.floor(oldCue.anchorMeters);
                oldByIdentity.computeIfAbsent(identity, ignored -> new ArrayList<>()).add(oldCue);
            }

            for (NavStep newCue : (List<NavStep>) nextRoute.cues) {
                NavStep oldMatch = null;
                // Looks in the neighbouring meter buckets as well and accepts anchors less than 1
                // m apart: old anchor 99.8 sits in bucket 99, new 100.3 in bucket 100, offset -1
                // finds it and 0.5 m is accepted.
                for (int offset = -1; offset <= 1; offset++) {
                    String identity = newCue.phase + "|" + newCue.text + "|" + ((long) Math.floor(newCue.anchorMeters) + offset);
                    for (NavStep candidate : oldByIdentity.getOrDefault(identity, Collections.emptyList())) {
                        if (Math.abs(candidate.anchorMeters - newCue.anchorMeters) < 1.0) {
                            oldMatch = candidate;
                            break;
                        }
                    }
                }

                // A matched step inherits the skipped and shown status of its old twin; unmatched
                // steps near or behind progress count as skipped.
                if (oldMatch != null) {
                    if (previous.skippedIds.contains(oldMatch.id)) {
                        guidance.skippedIds.add(newCue.id);
                    }
                    if (previous.shownIds.contains(oldMatch.geometryIndex)) {
                        guidance.shownIds.add(newCue.geometryIndex);
                    }
                } else if (newCue.anchorMeters <= guidance.maxProgress + searchRadius) {
                    guidance.skippedIds.add(newCue.id);
                }

                // Steps ending behind the furthest progress, and unmatched leg steps that have
                // already begun, are never spoken.
                if (newCue.endMeters < guidance.maxProgress) {
                    guidance.skippedIds.add(newCue.id);
                } else if (oldMatch == null && newCue.phase == NavPhase.LEG && newCue.startMeters <= guidance.maxProgress) {
                    guidance.skippedIds.add(newCue.id);
                }
            }

            // The pending cues become current only here, after state has been carried over; the
            // planner gets its reporter and the listener learns of the selected route.
            activeGuidance = guidance;
            currentRoute = pendingRoute;
            pendingRoute = null;
            guidance.reporter = new CallbackDispatcher(11, this);
            ReportCallback diagnosticsCallback = diagnosticsListener;
            if (diagnosticsCallback != null) {
                diagnosticsCallback.onRouteSelected(currentRoute);
            }
        }

        if (fix.fresh) {
            gpsStability.update(SystemClock.elapsedRealtime(), false);
        }

        // Only the first failing condition is reported, in the order shown; an empty message means
        // normal prompting, and a message is sent only when it changes.
        String message = "";

        if (!enabled) {
            message = "语音已关闭";
        } else if (!directionConfident) {
            message = "方向未确认，仅播报路线说明";
        } else if (!fix.usable) {
            message = "定位未确认";
        } else if (progress.isOffRoute()) {
            message = "等待偏航重规划";
        }

        if (!message.equals(lastStateMessage)) {
            lastStateMessage = message;
            notifyDiagnostics(
                    "state",
                    "",
                    message.isEmpty() ? "恢复正常播报" : message
            );
        }

        // Lets prompting resume when a focus-recovery callback has not come for
        // FOCUS_RECOVERY_STALE_MS and the phone is in normal audio mode.
        if (enabled && focusPending && audioManager != null
                && SystemClock.elapsedRealtime() - lastFocusCallbackTime >= FOCUS_RECOVERY_STALE_MS
                && audioManager.getMode() == AudioManager.MODE_NORMAL) {
            focusPending = false;
            focusRetryAt = 0;
            notifyDiagnostics(
                    "state",
                    "",
                    "音频焦点恢复回调未到达，将为当前有效提示重新申请焦点"
            );
        }

        if (!enabled || stopped || progress.hasArrived() || focusPending
                || SystemClock.elapsedRealtime() < focusRetryAt) {
            return;
        }

        long now = SystemClock.elapsedRealtime();

        if (activeGuidance != null) {
            // Holds the distance traveled along the current cues, which the backup branch measures
            // against.
            remainingMeters = currentRoute.traveledMeters(progress);
            double expectedDuration = MapUtils.spokenDuration(currentText, language);
            if (pendingCue != null && ((String) pendingCue.target).equals(currentText)) {
                expectedDuration = MapUtils.voiceDuration(language, (ArrayList) pendingCue.data);
            }

            // While speaking, the planner gets as tolerance the time the current text still needs:
            // 3 s of speech plus speedFactor 1.2 minus 2 s since the request gives 2.2 s.
            double currentSafetyMargin = speaking
                    ? Math.max(0.0, expectedDuration + speedFactor - (now - requestTime) / 1_000.0) : 0.0;
            activeGuidance.tolerance = Math.max(0.0, currentSafetyMargin);
            androidx.activity.m_2 next = activeGuidance.nextPrompt(progress, now, speaking, fix, direction, directionConfident);

            // The armed route-start cue is replayed only when idle, cooled down, with a usable
            // location on route, and when the planner offers nothing or only a leg-phase step.
            if (cueArmed && !speaking && now >= cooldownUntil && fix.usable && !progress.isOffRoute()) {
                boolean canUseBackup = next == null
                        || next.c != null && ((NavStep) next.c).phase == NavPhase.LEG;

                if (canUseBackup && currentRoute.hasRoomBeforeNextCue(remainingMeters, fix, (String) pendingCue.target)) {
                    // The gap to the next step must cover the cue's clip time plus location age,
                    // smoothing and 8 s: 4 + 1 + 0.5 + 8 = 13.5 s at 10 m/s needs more than 135 m.
                    double pendingTotalSeconds = MapUtils.voiceDuration(language, (ArrayList) pendingCue.data)
                            + fix.ageSeconds + fix.smoothing + 8.0;
                    double requiredClearance = Math.max(30.0, pendingTotalSeconds * fix.speedMps);

                    if (currentRoute.distanceToNextCue(remainingMeters) > requiredClearance) {
                        announcing = true;
                        announce((String) pendingCue.target);
                        return;
                    }
                }
            }

            if (next != null) {
                // announce clears activeCue and the planner's lastPrompt, so both are set only
                // after it.
                announcing = false;
                announce((String) next.d);
                activeCue = next;
                activeGuidance.lastPrompt = next;
                notifyDiagnostics("selected", (String) next.d, "已进入播放准备");
            }

            return;
        }

        // Planner-less path: it only runs when idle and at least QUEUED_PROMPT_TIMEOUT_MS after
        // its last prompt.
        if (announcing || speaking || now - lastPromptTime < QUEUED_PROMPT_TIMEOUT_MS) {
            return;
        }

        int level = 0;
        String eventText;

        if (!progress.hasArrived() && !progress.isOffRoute()) {
            if (progress.isApproachingStart()) {
                if (cueState.active) {
                    eventText = null;
                } else {
                    cueState.active = true;
                    eventText = "请先到导航起始位置";
                }
            } else {
                double distanceToManeuverMeters = progress.getDistanceToManeuverMeters();
                String instruction = progress.getInstruction();
                String normalized = GuidanceCodec.classifyAction(instruction);

                // Departure-like instructions stay at level 0; otherwise within 25 m is level 2
                // and within 150 m level 1.
                if (!normalized.equals("出发") && (!normalized.startsWith("沿") || !normalized.endsWith("出发"))
                        && (!normalized.startsWith("沿当前道路") || normalized.contains("转弯"))) {
                    if (distanceToManeuverMeters <= 25.0) {
                        level = 2;
                    } else if (distanceToManeuverMeters <= 150.0) {
                        level = 1;
                    }
                }

                HashMap announcedLevels = (HashMap) cueState.data;
                // A maneuver is spoken again only when its level rises, so each level is spoken at
                // most once per maneuver; the first message is always level 0 because the default
                // is -1.
                if (level > ((Integer) announcedLevels.getOrDefault(progress.getManeuverIndex(), -1)).intValue()) {
                    announcedLevels.put(progress.getManeuverIndex(), level);

                    if (level == 0) {
                        // Level 0 rounds to 10 m, or 100 m from 1 km on, with 10 m as floor: 437 m
                        // gives "…继续行驶440米", 1 234 m gives 1 200.
                        int step = distanceToManeuverMeters >= 1000.0 ? 100 : 10;
                        eventText = "沿当前道路继续行驶"
                                + Math.max(10L, Math.round(distanceToManeuverMeters / step) * step) + "米";
                    } else if (!normalized.startsWith("驶入环岛") && !normalized.startsWith("驶出环岛")) {
                        String action = GuidanceCodec.actionText(instruction);
                        if (level == 2) {
                            action = GuidanceCodec.immediateText(action);
                        }

                        long roundedMeters;
                        long maxMeters;
                        // Level 2 rounds to 5 m and caps at 25, level 1 rounds to 10 m and caps at
                        // 150: 18 m gives 20, 146 m gives 150, and both floor at 10.
                        if (level == 2) {
                            roundedMeters = Math.round(distanceToManeuverMeters / 5.0) * 5L;
                            maxMeters = 25L;
                        } else {
                            roundedMeters = Math.round(distanceToManeuverMeters / 10.0) * 10L;
                            maxMeters = 150L;
                        }
                        eventText = "前方" + (int) Math.max(10L, Math.min(maxMeters, roundedMeters)) + "米，" + action;
                    } else {
                        // Roundabout instructions carry no distance: level 2 speaks just the
                        // action, lower levels prefix the instruction with "前方路口，".
                        eventText = level == 2 ? GuidanceCodec.actionText(instruction) : "前方路口，" + instruction;
                    }
                } else {
                    eventText = null;
                }
            }
        } else {
            eventText = null;
        }

        if (eventText != null) {
            lastPromptTime = now;
            announce(eventText);
        }
    }

    /**
     * Checked before playback starts. Returns false when the prompt was dropped or replaced, and
     * then the caller must not start audio. An expired skip condition releases audio and focus; a
     * no-longer-current prompt is dropped; a prompt whose spoken distance has drifted is rebuilt
     * from the current position and announced anew.
     */
    public final boolean checkPromptStillValid() {
        if (skipCondition != null && currentText.equals(skipGuidanceText) && !skipCondition.getAsBoolean()) {
            releasePlayer();
            stopAudioTrack();
            deleteSpeechFile();
            speaking = false;
            announcing = false;
            abandonAudioFocus();
            notifyDiagnostics("skipped", currentText, "步行提示已过期，等待新定位重新计算");
            return false;
        }

        if (activeCue == null || lastFix == null || navProgress == null) {
            return true;
        }

        if (!isPromptStillCurrent()) {
            releasePlayer();
            stopAudioTrack();
            deleteSpeechFile();
            speaking = false;
            activeCue = null;
            if (activeGuidance != null) {
                activeGuidance.lastPrompt = null;
            }
            return false;
        }

        if ((NavStep) activeCue.c == null) {
            return true;
        }

        // Keep the prompt when its spoken distance still matches the current position.
        double elapsedSeconds = (SystemClock.elapsedRealtime() - fixTime) / 1_000.0;
        CueBuilder routeCues = currentRoute;
        NavStep cue = (NavStep) activeCue.c;
        String text = currentText;
        double traveledMeters = routeCues.traveledMeters(navProgress);
        LocationFix fix = lastFix;
        // Only the part before "，随后" is checked for the continue-road form, in meters or
        // kilometers.
        Matcher roadMatcher = Pattern.compile("^沿当前道路继续行驶(\\d+(?:\\.\\d)?)(公里|米)$")
                .matcher(text.split("，随后", 2)[0]);

        if (roadMatcher.matches()) {
            boolean kilometers = roadMatcher.group(2).equals("公里");
            double spokenMeters = Double.parseDouble(roadMatcher.group(1)) * (kilometers ? 1000 : 1);
            double roadMeters = routeCues.distanceToCritical(traveledMeters);
            double speedMps = fix.speedMps;
            double fixAge = Math.max(0.0, fix.ageSeconds);
            double ageSeconds = Math.max(0.0, elapsedSeconds) + fixAge;
            // Kept when within 10 m, or 100 m for kilometers, of the road distance less travel
            // during speech and location age: 560 m, 3 s speech, 1 s age at 15 m/s gives 500, so
            // "…500米" is kept.
            if (Math.abs(spokenMeters - Math.max(0.0, roadMeters
                    - (MapUtils.spokenDuration(text, fix.label) + ageSeconds) * speedMps)) <= (kilometers ? 100 : 10)) {
                return true;
            }
        } else {
            Matcher aheadMatcher = Pattern.compile("前方(\\d+)米").matcher(text);
            if (!aheadMatcher.find()) {
                return true;
            }

            // A leg step is checked against the critical step at the traveled distance; when none
            // is found, the prompt is rebuilt.
            if (cue.phase == NavPhase.LEG) {
                cue = routeCues.findCriticalAt(traveledMeters);
            }

            if (cue != null) {
                double distanceMeters = cue.anchorMeters - traveledMeters;
                double speedMps = fix.speedMps;
                double fixAge = Math.max(0.0, fix.ageSeconds);
                double ageSeconds = Math.max(0.0, elapsedSeconds) + fixAge;
                double expectedMeters = Math.max(0.0, distanceMeters
                        - (MapUtils.spokenDuration(text, fix.label) + ageSeconds) * speedMps);
                // Example: anchor 1 300, traveled 1 180, 2 s speech, 0.5 s age at 8 m/s gives
                // max(0, 120 − 20) = 100, so "前方100米" is kept; 11 m or more off forces a rebuild.
                if (Math.abs(Integer.parseInt(aheadMatcher.group(1)) - expectedMeters) <= 10.0) {
                    return true;
                }
            }
        }

        NavStep refreshCue = (NavStep) activeCue.c;
        LocationFix speedFix = lastFix;
        double speedMps = speedFix.speedMps;
        double bearingDeg = speedFix.bearingDeg;
        double fixAge = speedFix.ageSeconds;
        double currentAge = Math.max(0.0, elapsedSeconds) + fixAge;
        LocationFix timeFix = lastFix;
        double accuracyMeters = timeFix.accuracyMeters;
        long timestampMillis = timeFix.timestampMillis;
        boolean fresh = timeFix.fresh;
        boolean usable = timeFix.usable;
        boolean speedValid = !Double.isInfinite(speedMps) && !Double.isNaN(speedMps) && speedMps >= 0.0;
        String baseLanguage = MapUtils.getVoiceLocale("zh");
        // The rebuilt location carries the projected age, so the new text is computed for the
        // moment of speaking.
        LocationFix refreshedFix = new LocationFix(speedMps, bearingDeg, currentAge, accuracyMeters, timestampMillis,
                fresh, usable, Math.max(0.2, Math.min(SPEED_CEILING, speedFactor)), speedValid, baseLanguage)
                .withValid(lastFix.valid)
                .withLabel(language);
        CueBuilder refreshRoute = currentRoute;
        String refreshedText = refreshRoute.buildCueText(refreshCue, refreshRoute.traveledMeters(navProgress),
                refreshedFix, Phrasing.UNKNOWN);
        notifyDiagnostics("refreshed", currentText, "播放前距离已变化，按当前定位时间重新计算提示");
        releasePlayer();
        stopAudioTrack();
        deleteSpeechFile();
        // announce clears activeCue and lastPrompt, so the rebuilt selection is stored after it.
        announce(refreshedText);
        androidx.activity.m_2 refreshedCue = activeCue = new androidx.activity.m_2(refreshCue, refreshedText, false);
        activeGuidance.lastPrompt = refreshedCue;
        return false;
    }

    /**
     * Returns true when there is nothing to judge. A selection stays current only while the
     * location is usable, or the step is a leg anchored at 0, and is at most 5 s old in total.
     * Beyond that, when flag b is set the planner's shouldContinueOnRoad decides with a re-aged
     * location; otherwise the position must not be past the step's endMeters.
     */
    public final boolean isPromptStillCurrent() {
        if (skipCondition != null && currentText.equals(skipGuidanceText) && !skipCondition.getAsBoolean()) {
            return false;
        }

        androidx.activity.m_2 selection = activeCue;
        if (selection == null) {
            return true;
        }

        LocationFix fix = lastFix;
        if (fix == null || navProgress == null) {
            return true;
        }

        NavStep cue = (NavStep) selection.c;
        if (cue != null && cue.phase == NavPhase.LEG && cue.anchorMeters == 0.0 || fix.usable) {
            double fixAge = fix.ageSeconds;
            if (!((SystemClock.elapsedRealtime() - fixTime) / 1_000.0 + fixAge > 5.0)) {
                androidx.activity.m_2 current = activeCue;
                if (current.b) {
                    double currentFixAge = lastFix.ageSeconds;
                    double ageSeconds = Math.max(0.0, (SystemClock.elapsedRealtime() - fixTime) / 1_000.0) + currentFixAge;
                    LocationFix source = lastFix;
                    String baseLanguage = MapUtils.getVoiceLocale("zh");
                    double speedScale = Math.max(0.2, Math.min(SPEED_CEILING, speedFactor));
                    String normalizedLanguage = MapUtils.getVoiceLocale(baseLanguage);
                    boolean valid = lastFix.valid;
                    LocationFix checkFix = new LocationFix(source.speedMps, source.bearingDeg, ageSeconds,
                            source.accuracyMeters, source.timestampMillis, source.fresh, source.usable,
                            speedScale, valid, normalizedLanguage).withLabel(language);
                    PromptPlanner guidance = activeGuidance;
                    return guidance != null && guidance.shouldContinueOnRoad(navProgress, SystemClock.elapsedRealtime(), checkFix);
                }
                return (NavStep) current.c == null
                        || currentRoute.traveledMeters(navProgress) <= ((NavStep) activeCue.c).endMeters;
            }
        }

        return false;
    }

    /**
     * Ignores utterances other than the current one. The first call for a prompt reinitialises the
     * engine and stashes the text in pendingText; a second call resets to recorded clips and
     * speaks the text that way.
     */
    public final void onUtteranceDone(String utteranceId) {
        if (stopped || !enabled || utteranceId == null || !utteranceId.equals(currentUtteranceId)) {
            return;
        }

        abandonAudioFocus();

        if (retryCount < 1 && currentText != null) {
            retryCount += 1;
            pendingText = currentText;
            initTts();
            return;
        }

        String retryText = currentText;
        pendingText = null;
        resetTts();

        if (retryText != null) {
            speak(retryText);
        }
    }

    /**
     * Toggling while a planner exists replaces its speed model with fresh values. Disabling
     * silences everything and bumps sequence; enabling with shouldAnnouncePrompt warns about zero
     * volume and speaks the voice-on text.
     */
    public final void setEnabled(boolean enabled, boolean shouldAnnouncePrompt) {
        if (this.enabled != enabled && activeGuidance != null) {
            activeGuidance.speedModel = new RecordingStateTracker(120.0, 1.2, 120_000L);
        }

        this.enabled = enabled;

        if (!enabled) {
            cueArmed = false;
            if (speaking) {
                notifyDiagnostics("interrupted", currentText, "语音已关闭");
            }

            if (activeGuidance != null) {
                activeGuidance.lastPrompt = null;
            }

            speaking = false;
            activeCue = null;
            announcing = false;
            pendingText = null;
            sequence++;
            currentUtteranceId = null;
            cancelSynthTimeout();

            if (tts != null) {
                tts.stop();
            }

            releasePlayer();
            deleteSpeechFile();
            abandonAudioFocus();
        } else if (shouldAnnouncePrompt) {
            if (audioManager != null && audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC) == 0) {
                listener.onResult("媒体音量为 0，请调高手机媒体音量");
            }

            announce("语音播报已开启");
        }
    }

    /**
     * Clears planner-less prompt memory and rebuilds the planner for the current cues; full
     * session state is reset only while a selection is active.
     */
    public final void resetForNewRoute() {
        ((HashMap) cueState.data).clear();
        cueState.active = false;
        lastPromptTime = 0;

        if (activeCue != null) {
            resetState();
        }

        activeGuidance = currentRoute == null ? null : new PromptPlanner(currentRoute);

        if (activeGuidance != null) {
            activeGuidance.reporter = new CallbackDispatcher(11, this);
        }
    }

    /**
     * stopped is set first so callbacks that check it do nothing from here on. Tracks and cached
     * files are released under lock; the route executor is interrupted while the clip executor may
     * finish queued work, and the engine is shut down last.
     */
    public final void release() {
        stopped = true;
        cancelTtsTimeout();
        cancelPlayerTimeout();
        sessionId += 1;
        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }

        synchronized (lock) {
            for (AudioTrack track : activeTracks) {
                releaseTrack(track);
            }

            activeTracks.clear();

            for (File file : speechFiles) {
                SPEECH_EXECUTOR.execute(file::delete);
            }

            speechFiles.clear();
        }

        sequence++;
        generation += 1;
        routeExecutor.shutdownNow();
        deleteSpeechFile();
        cancelSynthTimeout();
        handler.removeCallbacksAndMessages(null);
        abandonAudioFocus();
        releasePlayer();
        fallbackExecutor.shutdown();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Single entry for every prompt: it stops the engine, player and track, gives up focus, and
     * starts a new request id and time. It clears pendingCallback, activeCue and the planner's
     * lastPrompt, so callers set those afterwards. speaking becomes true only when enabled and not
     * stopped.
     */
    public final void announce(String text) {
        String speechText = MapUtils.simplifyInstruction(text);

        if (speaking) {
            notifyDiagnostics("interrupted", currentText, "被新的导航提示替换");
        }

        currentUtteranceId = null;

        if (tts != null) {
            tts.stop();
        }

        releasePlayer();
        stopAudioTrack();
        abandonAudioFocus();
        currentText = speechText;
        requestTime = SystemClock.elapsedRealtime();
        requestId += 1;
        pendingCallback = null;

        if (activeGuidance != null) {
            activeGuidance.lastPrompt = null;
        }

        activeCue = null;
        speechStarted = false;
        speaking = enabled && !stopped;
        notifyDiagnostics("requested", speechText, enabled ? "请求播放" : "语音已关闭");
        sequence++;
        retryCount = 0;
        paused = false;
        synthesize(speechText);
    }

    /**
     * Chooses the playback path. Disabled or stopped clears the flags; direct mode uses clips; an
     * engine not yet ready keeps the text in pendingText for resetTts. Otherwise the text is
     * synthesized to a fresh wav in the cache directory.
     */
    public final void synthesize(String text) {
        if (!enabled || stopped) {
            announcing = false;
            speaking = false;
            return;
        }

        if (useDirectSpeech) {
            speak(text);
            return;
        }

        if (!ttsReady || tts == null) {
            pendingText = text;
            return;
        }

        releasePlayer();
        deleteSpeechFile();
        currentText = text;
        currentUtteranceId = "zalleno-nav-" + System.nanoTime();
        speechFile = new File(context.getCacheDir(), currentUtteranceId + ".wav");
        Bundle parameters = new Bundle();
        parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        parameters.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        String ttsText = text;

        // Other languages are spoken as localized clip texts joined with spaces, taken from
        // LocaleTable for each clip key.
        if (!language.equals("zh")) {
            List<String> pieces = MapUtils.localizeClips(language, buildSegments(text));
            ArrayList<String> localizedPieces = new ArrayList<>();

            for (String piece : pieces) {
                localizedPieces.add((String) LocaleTable.texts.get(piece));
            }

            StringBuilder builder = new StringBuilder();

            for (Iterator<String> iterator = localizedPieces.iterator(); iterator.hasNext(); ) {
                builder.append(iterator.next());

                if (iterator.hasNext()) {
                    builder.append(" ");
                }
            }

            ttsText = builder.toString();
        }

        int result = tts.synthesizeToFile(ttsText, parameters, speechFile, currentUtteranceId);

        // A refused request goes straight to the retry path; an accepted one arms the synthesis
        // timeout for this utterance id.
        if (result == TextToSpeech.ERROR) {
            onUtteranceDone(currentUtteranceId);
        } else if (result == TextToSpeech.SUCCESS) {
            String utteranceId = currentUtteranceId;
            cancelSynthTimeout();
            synthTimeout = new DispatchRunnable(this, 25, utteranceId);
            handler.postDelayed(synthTimeout, SYNTHESIS_TIMEOUT_MS);
        }

    }

    public final void notifyDiagnostics(String event, String text, String returnMessage) {
        androidx.activity.m_2 cue = activeCue;
        reportDiagnostics(
                event,
                text,
                returnMessage,
                cue == null ? null : (NavStep) cue.c
        );
    }

    /**
     * Validity is checked before and after the focus request. A refusal drops the prepared audio,
     * because requestAudioFocus already reported the failure.
     */
    public final void onPlayerPrepared(MediaPlayer mediaPlayer) {
        if (!checkPromptStillValid()) {
            return;
        }

        if (!requestAudioFocus()) {
            releasePlayer();
            deleteSpeechFile();
            return;
        }

        if (!checkPromptStillValid()) {
            return;
        }

        try {
            mediaPlayer.start();
            onPlaybackStarted();
            statusText = "标准播放已开始";
        } catch (RuntimeException exception) {
            Log.w(TAG, "Playback start failed", exception);
            finishPlayback(mediaPlayer, false);
            return;
        }

        try {
            // Two delayed tasks: kind 0 after 300 ms, and a kind 1 timeout of duration plus 2.5 s
            // clamped to 3–120 s; 4 000 ms gives 6 500, and an unknown duration of -1 gives 3 000.
            handler.postDelayed(new PlaybackTimeoutTask(this, mediaPlayer, 0), 300L);
            Log.i(TAG, "Playback started, durationMs=" + mediaPlayer.getDuration());
            long timeout = Math.max(3000, Math.min(120000, mediaPlayer.getDuration() + 2500));
            cancelPlayerTimeout();
            playerTimeout = new PlaybackTimeoutTask(this, mediaPlayer, 1);
            handler.postDelayed(playerTimeout, timeout);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Playback start failed", exception);
            finishPlayback(mediaPlayer, false);
        }
    }

    /** Audio focus was refused for prepared speech: it is dropped, as in onPlayerPrepared. */
    public final void onAudioFocusDenied() {
        releasePlayer();
        deleteSpeechFile();
    }

    /**
     * Recorded-clip path. A paused session treats the prompt as failed. Otherwise the text becomes
     * clip keys and a RouteTask carries them with the sequence value current now. Missing clips
     * for the language report a failed playback and tell the listener.
     */
    public final void speak(String text) {
        if (!enabled || stopped) {
            return;
        }

        if (paused) {
            announcing = false;
            pendingText = null;
            onPlaybackFinished(false);
            abandonAudioFocus();
            return;
        }

        currentText = text;
        int speakSequence = ++sequence;
        cancelSynthTimeout();
        currentUtteranceId = null;
        releasePlayer();
        deleteSpeechFile();
        String clipLanguage = language;
        List<String> segments;

        try {
            segments = MapUtils.localizeClips(clipLanguage, buildSegments(text));
        } catch (IllegalArgumentException exception) {
            lastError = exception.getMessage();
            announcing = false;
            onPlaybackFinished(false);
            listener.onResult("当前语言的导航录音缺失，请更新应用");
            return;
        }

        submitRouteTask(new app.navigation2.RouteTask(this, segments, speakSequence, text));
    }

    /**
     * The previous clip task is cancelled without interrupting and removed from the queue if it
     * has not started, so at most the newest task waits behind one that is running.
     */
    public final void submitRouteTask(Runnable task) {
        if (stopped) {
            return;
        }

        if (speakFuture != null) {
            speakFuture.cancel(false);

            if (speakFuture instanceof Runnable) {
                fallbackExecutor.remove((Runnable) speakFuture);
            }
        }

        fallbackExecutor.allowCoreThreadTimeOut(true);
        speakFuture = fallbackExecutor.submit(task);
    }

    /**
     * Starts with the default engine and engineIndex 0, so tryNextEngine then walks the discovered
     * packages in order.
     */
    public final void initTts() {
        if (engineNames.isEmpty()) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);

            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null && serviceInfo.packageName != null) {
                    names.add(serviceInfo.packageName);
                }
            }

            engineNames.addAll(names);
        }

        engineIndex = 0;
        useDirectSpeech = false;
        createTts(null);
    }

    /**
     * Returns false once every discovered engine has been tried.
     */
    public final boolean tryNextEngine() {
        if (stopped || engineIndex >= engineNames.size()) {
            return false;
        }

        createTts(engineNames.get(engineIndex++));
        return true;
    }

    /**
     * Each engine gets a new session value, and its init timeout is armed before the engine is
     * built; the previous engine is stopped and shut down.
     */
    public final void createTts(String enginePackage) {
        if (stopped) {
            return;
        }

        ttsReady = false;
        int currentSession = sessionId + 1;
        sessionId = currentSession;
        cancelTtsTimeout();
        ttsTimeout = new DeferredCallback(this, currentSession, 0);

        handler.postDelayed(ttsTimeout, TTS_INIT_TIMEOUT_MS);
        TextToSpeech oldTts = tts;
        tts = null;

        if (oldTts != null) {
            oldTts.stop();
            oldTts.shutdown();
        }

        TtsInitListener initListener = new TtsInitListener(this, currentSession);
        tts = enginePackage == null
                ? new TextToSpeech(context, initListener)
                : new TextToSpeech(context, initListener, enginePackage);
    }

    /**
     * Returns to recorded clips and speaks any text that was waiting for the engine.
     */
    public final void resetTts() {
        cancelTtsTimeout();
        sessionId += 1;
        cancelSynthTimeout();
        ttsReady = false;
        useDirectSpeech = true;
        TextToSpeech previous = tts;
        tts = null;

        if (previous != null) {
            previous.stop();
            previous.shutdown();
        }

        if (enabled && pendingText != null) {
            String text = pendingText;
            pendingText = null;
            speak(text);
        }
    }

    /**
     * Returns true without a request when there is no audio manager or focus is already held. A
     * refused request blocks new ones for FOCUS_FAILURE_TIMEOUT_MS. Any false result has already
     * reported a failed playback, so callers only release their audio.
     */
    public final boolean requestAudioFocus() {
        if (audioManager == null) {
            return true;
        }

        if (hasFocus && !focusPending) {
            return true;
        }

        if (!focusPending && SystemClock.elapsedRealtime() >= focusRetryAt) {
            // From Android O on, the focus request is built once and reused, so abandonAudioFocus
            // can pass the same object; older versions ask for transient focus that lets others
            // duck.
            audioFocusResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioManager.requestAudioFocus(
                    focusRequest == null
                            ? focusRequest = AndroidCompatHelpers.createAudioFocusRequestBuilder()
                            .setAudioAttributes(audioAttributes)
                            .setOnAudioFocusChangeListener(focusListener, handler)
                            .build()
                            : focusRequest
            )
                    : audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            );

            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasFocus = true;
                focusRetryAt = 0;
                return true;
            }

            focusRetryAt = SystemClock.elapsedRealtime() + FOCUS_FAILURE_TIMEOUT_MS;
        }

        announcing = false;
        pendingText = null;
        onPlaybackFinished(false);
        return false;
    }

    /**
     * Clears the pending and retry state even when focus is not held.
     */
    public final void abandonAudioFocus() {
        focusPending = false;
        focusRetryAt = 0;

        if (audioManager == null || !hasFocus) {
            return;
        }

        hasFocus = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            AndroidCompatHelpers.abandonAudioFocus(audioManager, focusRequest);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Needs speechFile set by synthesize. Preparation is asynchronous with a 5 s timeout, and any
     * setup error ends the playback as failed.
     */
    public final void startFilePlayback() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;

        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mediaPlayer.setDataSource(speechFile.getAbsolutePath());
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this, 0));
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
            mediaPlayer.setOnErrorListener(new PlaybackErrorListener(this, 0));
            cancelPlayerTimeout();
            playerTimeout = new PlaybackTimeoutTask(this, mediaPlayer, 1);
            handler.postDelayed(playerTimeout, 5_000L);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException exception) {
            finishPlayback(mediaPlayer, false);
        }
    }

    /**
     * Calls for a player that is no longer current are ignored. Otherwise it releases the player,
     * deletes the file, gives up focus and reports the result.
     */
    public final void finishPlayback(MediaPlayer mediaPlayer, boolean completed) {
        if (mediaPlayer != player) {
            return;
        }
        cancelPlayerTimeout();
        statusText = "标准播放已结束（不代表已听到）";
        Log.i(TAG, "Playback finished");
        announcing = false;

        if (mediaPlayer == player) {
            player = null;
        }

        try {
            mediaPlayer.release();
        } catch (RuntimeException ignored) {
        }

        deleteSpeechFile();
        abandonAudioFocus();
        onPlaybackFinished(completed);
    }

    /**
     * Runs once per prompt. Starting the route-start cue disarms it. speedFactor blends 30 % of
     * its old value with 70 % of the observed start delay: 1.2 and 1.0 s give 0.36 + 0.7 = 1.06 s.
     */
    public final void onPlaybackStarted() {
        if (speechStarted) {
            return;
        }

        speechStarted = true;

        if (isCurrentSpeech()) {
            cueArmed = false;
        }

        long now = SystemClock.elapsedRealtime();
        // Blend the observed request-to-start delay into the running estimate.
        double observedSeconds = (now - requestTime) / 1_000.0 * 0.7;
        speedFactor = Math.max(SPEED_FLOOR, Math.min(SPEED_CEILING, speedFactor * 0.3 + observedSeconds));
        notifyDiagnostics("started", currentText, "播放设备已开始（不是用户听到的确认）");
        playbackStartTime = now;
        Log.i(TAG, "Speech started: " + currentText);
    }

    /**
     * Records the result of a prompt. It sets the route-start cooldown, the failure quiet time and
     * lastCompletedText, which is kept only for the three repeat-sensitive texts. It then updates
     * the planner, and runs a pending callback last.
     */
    public final void onPlaybackFinished(boolean completed) {
        if (cueArmed) {
            cooldownUntil = SystemClock.elapsedRealtime() + (completed ? POST_REROUTE_QUIET_MS : 3_000L);
        }

        notifyDiagnostics(completed ? "finished" : "failed", currentText, completed ? "播放完成回调" : "播放失败或超时");

        if (!completed) {
            suppressUntil = SystemClock.elapsedRealtime() + 3_000L;
        }

        if (completed && ("请在允许掉头的位置掉头".equals(currentText)
                || "正在确认行驶方向，请留意路线".equals(currentText)
                || "定位信号不稳定，请留意道路".equals(currentText))) {
            lastCompletedText = currentText;
        }

        speaking = false;
        activeCue = null;

        PromptPlanner guidance = activeGuidance;
        if (guidance != null) {
            long now = SystemClock.elapsedRealtime();

            if (completed) {
                androidx.activity.m_2 prompt = guidance.lastPrompt;
                if (prompt != null && (NavStep) prompt.c != null) {
                    // The played step, and leg steps already begun that lie before an advance or
                    // critical step the route does not skip, are marked as done.
                    HashSet skipped = guidance.skippedIds;
                    skipped.add(((NavStep) prompt.c).id);
                    NavStep playedCue = (NavStep) guidance.lastPrompt.c;
                    NavPhase playedType = playedCue.phase;
                    CueBuilder routeCues = guidance.route;

                    if ((playedType == NavPhase.ADVANCE || playedType == NavPhase.CRITICAL)
                            && !routeCues.isSkipped(playedCue)) {
                        for (NavStep candidate : (List<NavStep>) routeCues.cues) {
                            if (candidate.phase == NavPhase.LEG && candidate.startMeters <= guidance.progressDistance) {
                                double cueMeters = ((NavStep) guidance.lastPrompt.c).anchorMeters;
                                if (candidate.anchorMeters < cueMeters) {
                                    skipped.add(candidate.id);
                                }
                            }
                        }
                    }

                    androidx.activity.m_2 spoken = guidance.lastPrompt;
                    // A text with a follow-up marks the next step as shown; after a roundabout
                    // exit that step is also skipped when it lies within 30 m.
                    if (((NavStep) spoken.c).phase != NavPhase.LEG && ((String) spoken.d).contains("，随后")) {
                        NavStep followup = routeCues.nextIdealTablePoint((NavStep) guidance.lastPrompt.c);

                        if (followup != null) {
                            guidance.shownIds.add(followup.geometryIndex);
                            NavStep spokenCue = (NavStep) guidance.lastPrompt.c;

                            if (spokenCue.phase == NavPhase.CRITICAL && spokenCue.text.startsWith("驶出环岛")) {
                                double cueMeters = ((NavStep) guidance.lastPrompt.c).anchorMeters;
                                if (followup.anchorMeters - cueMeters <= 30.0) {
                                    skipped.add(followup.id);
                                }
                            }
                        }
                    }

                    NavPhase spokenType = ((NavStep) guidance.lastPrompt.c).phase;
                    // After a critical or straight step, the advance prompts for the same geometry
                    // index are no longer needed.
                    if (spokenType == NavPhase.CRITICAL || spokenType == NavPhase.STRAIGHT) {
                        for (NavStep candidate : (List<NavStep>) routeCues.cues) {
                            if (candidate.geometryIndex == ((NavStep) guidance.lastPrompt.c).geometryIndex
                                    && (candidate.phase == NavPhase.ADVANCE || candidate.phase == NavPhase.STRAIGHT_ADVANCE)) {
                                skipped.add(candidate.id);
                            }
                        }
                    }
                }

                androidx.activity.m_2 lastPrompt = guidance.lastPrompt;
                if (lastPrompt != null && ((String) lastPrompt.d).equals("请先到导航起始位置")) {
                    guidance.hasStarted = true;
                }

                guidance.lastPromptTime = now;
                guidance.routeLength = guidance.progressDistance;
                RecordingStateTracker playbackModel = guidance.speedModel;
                playbackModel.lastTriggerTime = now;
                playbackModel.startDistance = playbackModel.maxSpeed;
            } else {
                // A failure holds the planner back 3 s and its speed model at least 15 s.
                guidance.startTimeMs = 3_000L + now;
                RecordingStateTracker failureModel = guidance.speedModel;
                failureModel.startDelayMs = Math.max(failureModel.startDelayMs, now + 15_000L);
            }

            guidance.lastPrompt = null;
        }

        Runnable callback = pendingCallback;
        pendingCallback = null;

        if (callback != null) {
            callback.run();
        }
    }

    public final boolean isCurrentSpeech() {
        return pendingCue != null && ((String) pendingCue.target).equals(currentText);
    }

    /**
     * Same cues with a planner is a no-op. During a reroute the cues wait in pendingRoute. Any
     * other change bumps generation, cancels and dequeues the route task with interruption, and
     * starts a fresh planner.
     */
    public final void setRoute(CueBuilder nextRoute) {
        if (currentRoute == nextRoute && activeGuidance != null) {
            return;
        }
        if (rerouting && nextRoute != null && activeGuidance != null) {
            // The cues of a reroute wait in pendingRoute, so what was announced carries over.
            rerouting = false;
            routeFuture = null;
            pendingRoute = nextRoute;
            return;
        }

        pendingRoute = null;
        generation += 1;
        rerouting = false;

        if (routeFuture != null) {
            routeFuture.cancel(true);
            if (routeFuture instanceof Runnable) {
                routeExecutor.remove((Runnable) routeFuture);
            }
            routeFuture = null;
        }

        if (activeCue != null) {
            resetState();
        }

        route = nextRoute == null ? null : nextRoute.route;
        currentRoute = nextRoute;
        activeGuidance = nextRoute == null ? null : new PromptPlanner(nextRoute);

        if (activeGuidance != null) {
            activeGuidance.reporter = new CallbackDispatcher(11, this);
        }

        remainingMeters = 0;
        lastCompletedText = null;
    }

    /**
     * Full session reset. It forgets the skip condition, the route-start cue's arming, prompt
     * memory, the location and the progress, rebuilds the planner from currentRoute, and stops
     * every playback path.
     */
    public final void resetState() {
        skipCondition = null;
        skipGuidanceText = null;
        cueArmed = false;
        cooldownUntil = 0;

        if (speaking) {
            notifyDiagnostics("interrupted", currentText, "导航路线或会话重置");
        }

        ((HashMap) cueState.data).clear();
        cueState.active = false;
        lastPromptTime = 0;
        speaking = false;
        activeCue = null;
        speechStarted = false;
        lastCompletedText = null;
        suppressUntil = 0;
        pendingCallback = null;
        lastFix = null;
        navProgress = null;
        activeGuidance = currentRoute == null ? null : new PromptPlanner(currentRoute);

        if (activeGuidance != null) {
            activeGuidance.reporter = new CallbackDispatcher(11, this);
        }

        announcing = false;
        sequence++;
        pendingText = null;
        currentUtteranceId = null;
        cancelSynthTimeout();

        if (tts != null) {
            tts.stop();
        }

        releasePlayer();
        deleteSpeechFile();
        abandonAudioFocus();
    }

    /**
     * restoreAfterFocusChange keeps audio focus. When nothing is speaking, only focus is given up;
     * otherwise the callback runs before the listener gets the message.
     */
    public final void interruptSpeech(String message, boolean restoreAfterFocusChange) {
        if (!speaking) {
            if (!restoreAfterFocusChange) {
                abandonAudioFocus();
            }
            return;
        }

        notifyDiagnostics("interrupted", currentText, message);
        sequence++;
        pendingText = null;
        currentUtteranceId = null;
        cancelSynthTimeout();

        if (speakFuture != null) {
            speakFuture.cancel(false);
        }

        if (tts != null) {
            tts.stop();
        }

        releasePlayer();
        deleteSpeechFile();
        announcing = false;
        speaking = false;
        speechStarted = false;
        activeCue = null;
        if (!restoreAfterFocusChange) {
            abandonAudioFocus();
        }

        if (activeGuidance != null) {
            activeGuidance.lastPrompt = null;
        }

        Runnable callback = pendingCallback;
        pendingCallback = null;

        if (callback != null) {
            callback.run();
        }

        listener.onResult(message);
    }

    /**
     * Ignores stale players. When the route-start cue had already started, the playback counts as
     * failed. Otherwise the audio is torn down while the selection and flags are kept, and the
     * same text is replayed with recorded clips.
     */
    public final void onPlaybackCompleted(MediaPlayer completedPlayer) {
        if (completedPlayer != player) {
            return;
        }

        if (isCurrentSpeech() && speechStarted) {
            finishPlayback(completedPlayer, false);
            return;
        }

        // Fall back to the recorded clips for the same text.
        boolean savedAnnouncing = announcing;
        String savedUtterance = currentText;
        androidx.activity.m_2 savedCue = activeCue;
        releasePlayer();
        deleteSpeechFile();
        abandonAudioFocus();
        activeCue = savedCue;
        speaking = true;
        announcing = savedAnnouncing;
        pendingText = null;
        resetTts();

        if (savedUtterance != null) {
            speak(savedUtterance);
        }
    }

    /**
     * Also stops the track. Exceptions from stop and release are swallowed, since stop throws on a
     * player that never prepared.
     */
    public final void releasePlayer() {
        stopAudioTrack();
        cancelPlayerTimeout();
        MediaPlayer mediaPlayer = player;
        player = null;

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (RuntimeException ignored) {
            }

            try {
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Pauses and flushes on the calling thread, then releases on the shared executor.
     */
    public final void stopAudioTrack() {
        if (playbackTimeout != null) {
            handler.removeCallbacks(playbackTimeout);
            playbackTimeout = null;
        }

        AudioTrack track = audioTrack;
        audioTrack = null;

        if (track != null) {
            try {
                track.pause();
                track.flush();
            } catch (RuntimeException ignored) {
            }

            releaseTrack(track);
        }
    }

    public final void cancelTtsTimeout() {
        if (ttsTimeout != null) {
            handler.removeCallbacks(ttsTimeout);
            ttsTimeout = null;
        }
    }

    public final void cancelPlayerTimeout() {
        if (playerTimeout != null) {
            handler.removeCallbacks(playerTimeout);
            playerTimeout = null;
        }
    }

    public final void cancelSynthTimeout() {
        if (synthTimeout != null) {
            handler.removeCallbacks(synthTimeout);
            synthTimeout = null;
        }
    }

    /**
     * The field is cleared before the delete is queued, so a new file can be assigned at once.
     */
    public final void deleteSpeechFile() {
        File file = speechFile;
        speechFile = null;

        if (file != null) {
            SPEECH_EXECUTOR.execute(file::delete);
        }
    }

    /**
     * Maps text to clip keys. MapUtils' keys come first, then a "前方N米，[第K个路口，]action" pattern,
     * then the route-start cue's own clip list, which overrides both, and finally a single key
     * chosen by text rules with "follow_route" as default.
     */
    public final List<String> buildSegments(String text) {
        List<String> segments = MapUtils.toVoiceKeys(text);
        int roadDistance = 150;

        if (segments == null) {
            Matcher cueMatcher = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$").matcher(text == null ? "" : text);

            if (cueMatcher.matches()) {
                int distance = Integer.parseInt(cueMatcher.group(1));

                // Allowed distances are multiples of 10 from 10 to 150 plus 15 and 25; "前方80米，左转"
                // gives ["detail/distance_80", action key] when the action has a key, and junction
                // counts outside 2–10 leave segments unset.
                if (distance >= 10 && distance <= 150
                        && (distance % 10 == 0 || distance == 15 || distance == 25)) {
                    String action = cueMatcher.group(3);
                    String suffix = GuidanceCodec.junctionCode(action);
                    if (suffix == null) {
                        suffix = GuidanceCodec.guidanceCode(action);
                    }

                    if (suffix != null) {
                        ArrayList<String> cueSegments = new ArrayList<>();
                        cueSegments.add("detail/distance_" + distance);

                        if (cueMatcher.group(2) != null) {
                            int junction = Integer.parseInt(cueMatcher.group(2));
                            if (junction >= 2 && junction <= 10) {
                                cueSegments.add("detail/junction_" + junction);
                                cueSegments.add(suffix);
                                segments = cueSegments;
                            }
                        } else {
                            cueSegments.add(suffix);
                            segments = cueSegments;
                        }
                    }
                }
            }
        }

        if (pendingCue != null && text.equals((String) pendingCue.target)) {
            return new ArrayList<>((ArrayList<String>) pendingCue.data);
        }

        if (segments != null) {
            return segments;
        }

        String suffix = "follow_route";

        if (text != null) {
            String junctionSuffix = GuidanceCodec.junctionCode(text);

            if (junctionSuffix != null) {
                suffix = junctionSuffix;
            } else if (text.equals("沿当前道路继续行驶")) {
                suffix = "guidance/20_corridor";
            } else if (text.equals("沿当前道路继续直行")) {
                suffix = "junction/reminder";
            } else {
                String guidanceSuffix = GuidanceCodec.guidanceCode(text);
                if (guidanceSuffix != null) {
                    suffix = guidanceSuffix;
                } else if (text.startsWith("沿当前道路继续行驶")) {
                    // "沿当前道路继续行驶800米" gives "guidance/drive_800"; kilometers, zero or over 5 000 m
                    // give "continue_straight".
                    int driveDistance = parseMeters(text);
                    suffix = driveDistance <= 0 || driveDistance > 5_000
                            ? "continue_straight"
                            : "guidance/drive_" + driveDistance;
                } else if (text.contains("环岛") || text.startsWith("前方") && !text.contains("到达")) {
                    // Junction texts and distances up to 20 m use the 20 m clips, others the 150 m
                    // ones: "前方120米，右转" gives "guidance/150_right"; roundabout entries with an
                    // exit up to 12 add it.
                    if ((text.startsWith("前方路口") ? 20 : parseMeters(text)) <= 20) {
                        roadDistance = 20;
                    }

                    String maneuver = "straight";
                    if (text.contains("驶入环岛")) {
                        maneuver = "enter";
                    } else if (text.contains("驶出环岛")) {
                        maneuver = "exit";
                    } else if (text.contains("掉头")) {
                        maneuver = "uturn";
                    } else if (text.contains("左转")) {
                        maneuver = "left";
                    } else if (text.contains("右转")) {
                        maneuver = "right";
                    }

                    Matcher exitMatcher;
                    if (maneuver.equals("enter")
                            && (exitMatcher = Pattern.compile("第(\\d+)个").matcher(text)).find()
                            && Integer.parseInt(exitMatcher.group(1)) <= 12) {
                        suffix = "guidance/" + roadDistance + "_enter_" + exitMatcher.group(1);
                    } else {
                        suffix = "guidance/" + roadDistance + "_" + maneuver;
                    }
                } else if (text.equals("沿当前道路直行")) {
                    suffix = "continue_straight";
                } else if (text.contains("导航起始位置")) {
                    suffix = "join_start";
                } else if (text.equals("线路已修改")) {
                    suffix = "reroute_once";
                } else if (text.contains("请步行到达")) {
                    suffix = "arrival_walk";
                } else if (text.contains("导航结束")) {
                    suffix = "arrival_end";
                } else if (text.contains("语音播报已开启")) {
                    suffix = "voice_on";
                } else if (text.contains("路线规划完成")) {
                    suffix = "route_ready";
                } else if (text.contains("到达") || text.contains("目的地附近")) {
                    suffix = "arrival";
                } else {
                    // Remaining texts pick "now_" or "ahead_" and a direction; texts without one
                    // keep "follow_route".
                    String directionPrefix = text.startsWith("现在")
                            || text.contains("现在，")
                            ? "now_"
                            : "ahead_";

                    if (text.contains("掉头")) {
                        suffix = directionPrefix + "uturn";
                    } else if (text.contains("右转")) {
                        suffix = directionPrefix + "right";
                    } else if (text.contains("左转")) {
                        suffix = directionPrefix + "left";
                    } else if (text.contains("直行") || text.contains("出发")) {
                        suffix = directionPrefix + "straight";
                    }
                }
            }
        }

        return Collections.singletonList(suffix);
    }

    public final HashSet<Integer> currentDeviceIds() {
        HashSet<Integer> deviceIds = new HashSet<>();

        if (audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(
                    AudioManager.GET_DEVICES_OUTPUTS)) {
                deviceIds.add(device.getId());
            }
        }

        return deviceIds;
    }

    /**
     * A failed version lookup leaves the unknown placeholder; volume and mode values fall back to
     * placeholders without an audio manager.
     */
    public final String buildDiagnosticsText() {
        String version = "未知";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        return "APP " + version + " · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\n"
                + "语音开关：" + (enabled ? "开启" : "关闭") + " · 播放方式：" + (compatPlayback ? "兼容" : "标准") + "\n"
                + "媒体音量：" + (audioManager == null ? "未知" : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " / " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                + " · 静音：" + (audioManager != null && audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) + "\n"
                + "音频焦点：" + audioFocusResult + " · 音频模式：" + (audioManager == null ? -1 : audioManager.getMode()) + "\n"
                + "输出设备：" + outputDeviceName + "\n"
                + "兼容通道信号峰值：" + (peakSignal < 0 ? "未检测" : peakSignal) + "\n"
                + statusText + "\n"
                + "最近错误：" + lastError;
    }
}
