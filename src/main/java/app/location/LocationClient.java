/*
 * Runs one location session at a time on the main thread over a LocationSource, filters its
 * samples and passes them to a single callback. start() resets the track filter, may start a
 * heading sensor on its own thread, arms a timeout and hands the source a ResultRelay. Samples
 * come back through handleSample, which classifies them against earlier accepted fixes, feeds the
 * heading filter, broadcasts to LocationDispatcher listeners and calls deliverFix. deliverFix
 * notifies the callback, rearms or ends the session and may start a reverse-geocoding lookup.
 * Every stop() bumps sessionId, and handleSample and deliverFix drop calls carrying an older id.
 */
package app.location;

import app.offline.FillLayer2;

import app.navigation2.MapTask;
import app.navigation2.PoiRequest;
import app.navigation2.RequestHandler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.navigation4.NavigationEventListener;

import java.util.Objects;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import app.examples.menu.ReleaseTask;
import app.input.CallbackDispatcher;
import app.maps.core.BaseSingleton;
import app.maps.core.BaseRequest;
import app.maps.core.ServiceException;
import app.geo2.LatLng2;
import app.geocode.GeocodingClient;
import app.geocode.GeocodingCallback;
import app.geocode.LocationQuery;
import app.refresh.RefreshTask;

public final class LocationClient {

    public final LocationSource platform;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    /**
     * Cleared under lock in stop and destroy, together with setting generation or cancelled.
     */
    public final ArrayDeque<Runnable> pendingQueue = new ArrayDeque<>();
    public final RefreshTask timeoutCallback = new RefreshTask(3, this);
    public FillLayer2 headingSensor;
    public LocationSession addressResolver;
    public LocationRequest options = new LocationRequest();
    public LocationFix lastFix;
    /**
     * Most accurate accepted fix in single-fix mode; start and stop clear it.
     */
    public LocationFix bestFix;
    public boolean active;
    public boolean started;
    /**
     * Set when a good fix is dropped for exceeding the requested accuracy, and cleared when a fix
     * is accepted.
     */
    public boolean awaitingAccuracy;
    /**
     * In single-fix mode an accepted fix reaches deliverFix at once only while this is true; start
     * resets it to false.
     */
    public boolean fallbackPending;
    public TimeoutTask timeoutTask;
    public TimeoutTask startTask;
    /**
     * Incremented by every stop(); start passes it to its tasks and relays, so later calls
     * carrying an older id are ignored.
     */
    public long sessionId;
    public final TrackState filter = new TrackState();
    public final RouteMatcher timing = new RouteMatcher(0);
    public LocationListener2 callback;
    public NavigationEventListener sampleListener;
    public boolean cancelled;
    /**
     * Mirrors sessionId under lock after each stop.
     */
    public long generation;
    public boolean destroyed;
    /**
     * While false, start reports error 6 instead of starting.
     */
    public boolean locationConsent = true;
    public UsageScope usageScope = UsageScope.LOCATION;
    public long lastTick;

    /**
     * Builds the platform-backed source and a heading sensor whose filter starts with NaN yaw
     * values, meaning no estimate yet. It also builds an address resolver on the application
     * context.
     */
    public LocationClient(final Context context) {
       this(new LocationHolder(context));
       Context app = context.getApplicationContext();
       FillLayer2 sensor = new FillLayer2(0);
       HeadingFilter heading = new HeadingFilter();
       heading.inputYaw = Double.NaN;
       heading.smoothedYaw = Double.NaN;
       sensor.headingState = heading;
       sensor.sensorManager = (SensorManager) app.getSystemService("sensor");
       headingSensor = sensor;
       addressResolver = new LocationSession(new CallbackDispatcher(8, app));
    }
 /**
  * An injected source gets no heading sensor and no address resolver, so start with resolveAddress
  * throws unless addressResolver is assigned first.
  */
 public LocationClient(final LocationSource platform) {
      this.filter.label = "initial";
      this.platform = Objects.requireNonNull(platform);

   }

   /**
    * Guards the public methods; once destroyed, every guarded call throws.
    */
   public final void checkMainThread() {
      if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call on main thread");
      if (destroyed) throw new IllegalStateException("Location client destroyed");
   }
   public final void setCallback(
           LocationListener2 callback) {
      checkMainThread();
      this.callback = callback;
   }
   /**
    * Stores a validated copy from build(), so invalid values throw here rather than at start.
    * Switching accuracyPriority discards lastFix, so a fix taken under the other priority is not
    * served from cache.
    */
   public final void setOptions(final LocationRequest options) {
      checkMainThread();
      if (active) throw new IllegalStateException("Stop location before changing options");
      LocationRequest candidate = options.build();
      if (candidate.accuracyPriority != this.options.accuracyPriority) lastFix = null;
      this.options = candidate;
   }
   /**
    * Granting only sets the flag. Revoking stops any session and drops the cached fix. It reports
    * error 6 only when a session was running, so an idle client gets no callback.
    */
   public final void setConsent(boolean granted) {
      checkMainThread();
      this.locationConsent = granted;
      if (!granted) {
         boolean wasActive = active;
         stop();
         lastFix = null;
         if (wasActive && callback != null) callback.onLocation(LocationFix.error(6, "Location consent revoked"));
      }
   }
   /**
    * stop() runs first to end any previous session and bump sessionId. Then the filter and timing
    * are reset and the timeout is armed before the source starts, so a synchronous first result
    * finds an active session with a timeout in place.
    */
   public final void start() {
      checkMainThread();
      if (!locationConsent) { if (callback != null) callback.onLocation(LocationFix.error(6, "Location consent has not been granted")); return; }
      if (options.resolveAddress && addressResolver == null) throw new IllegalStateException("needAddress requires Context or an injected SdkClient");
      // active is set after stop() because stop() clears it.
      stop(); active = true; awaitingAccuracy = false;
      // Clears every reference fix, so the session's first good sample is labelled initial.
      filter.firstFix = null; filter.secondFix = null; filter.thirdFix = null; filter.fourthFix = null;
      filter.firstIndex = 0; filter.secondIndex = 0; filter.label = "initial";
      FillLayer2 heading = headingSensor;
      if (heading != null && options.enableHeading) {
         // Stops a sensor thread left from an earlier start before registering a new one.
         heading.stopSensor();
         SensorManager sensorManager = (SensorManager) heading.sensorManager;
         if (sensorManager != null) {
            // 15: game rotation vector
            Sensor sensor = sensorManager.getDefaultSensor(15);
            if (sensor != null) {
               HandlerThread thread = new HandlerThread("GeoTrack-heading", 10);
               heading.sensorThread = thread;
               thread.start();
               OrientationListener listener = new OrientationListener(heading);
               // Published under the heading-state lock because handleSample and getHeading check
               // sensorListener while holding it.
               synchronized (heading.headingState) { heading.sensorListener = listener; }
               try {
                  // The sampling period is in microseconds, so 50000 asks for about 20 updates a
                  // second. A refused or throwing registration shuts the sensor thread down again.
                  if (!sensorManager.registerListener(listener, sensor, 50000, new Handler(thread.getLooper()))) heading.stopSensor();
               } catch (RuntimeException exception) { heading.stopSensor(); }
            }
         }
      }
      // Read after stop(), so this is the new session's id.
      final long requestSessionId = sessionId;
      LocationRequest request = options.build();
      // Restarts sample timing from now; timing stays disabled until a sample passes the age and
      // accuracy checks.
      timing.matchStartMillis = timing.lastSampleMillis = SystemClock.elapsedRealtime(); timing.enabled = false; timing.matchCount = 0;
      scheduleTimeout(requestSessionId, request); bestFix = null; fallbackPending = false;
      // Single-fix mode also posts a mode-0 TimeoutTask after the shorter of bestWindow and
      // timeout. With the defaults of 3000 and 15000 ms, it fires after 3000 ms.
      if (request.singleFix) { startTask = new TimeoutTask(this, requestSessionId, request, 0); handler.postDelayed(startTask, Math.min(request.bestWindow, request.timeout)); }
      // A source that throws on start becomes error 4 through handleSample, which passes it on to
      // deliverFix.
      try { platform.start(request, new ResultRelay(this, requestSessionId, request, 0)); }
      catch (RuntimeException exception) { handleSample(requestSessionId, LocationFix.error(4, "Location source failed"), request); }
      // A cached fix is offered only when the source is not a LocationHolder, useCache is set and
      // single-fix mode is off. It is posted to the handler rather than delivered inline.
      if (!(platform instanceof LocationHolder) && request.useCache&&!request.singleFix) {
         checkMainThread(); LocationFix cached = null;
         // A NaN accuracy does not fail this test, and the default infinite accuracy passes every
         // fix. With the 10000 ms default cacheAge, a fix taken 4000 ms ago qualifies.
         if (locationConsent && lastFix != null && !(lastFix.accuracy > options.accuracy) && System.currentTimeMillis() - lastFix.timeMs <= options.cacheAge) cached = lastFix;
         if (cached != null) {
            handler.post(new MapTask(this, requestSessionId, lastFix, request, 1)); }
      }
   }
 /**
  * Also works when idle. It still bumps sessionId so tasks and relays from the last start are
  * ignored, then cancels the address lookup, both timers, the source and the heading sensor.
  */
 public final void stop() {
      checkMainThread(); sessionId++; active = false;
      synchronized (lock) { generation = sessionId; pendingQueue.clear(); }
      LocationSession resolver = addressResolver;
      if (resolver != null) {
         // Advances the counter deliverFix uses to number lookups, and clears busy so a later
         // delivery may start a new lookup.
         resolver.timeoutMs += 1L;
         resolver.busy = false;
         BaseRequest pending = resolver.source;
         if (pending != null) pending.cancelActive();
      }
      if (timeoutTask != null) { handler.removeCallbacks(timeoutTask); timeoutTask = null; }
      if (startTask != null) { handler.removeCallbacks(startTask); startTask = null; }
      bestFix = null; platform.stop(); if(headingSensor!=null)headingSensor.stopSensor();
   }

      /**
       * Replaces the pending timeout, so only one task from here stays queued. deliverFix calls
       * this after each successful continuous delivery, pushing the deadline out by
       * request.timeout.
       */
      public final void scheduleTimeout(
           final long requestSessionId, final LocationRequest request) {
      if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
      timeoutTask = new TimeoutTask(this, requestSessionId, request, 1);
      handler.postDelayed(
              timeoutTask,
              request.timeout);
   }

   /**
    * Entry point for every source sample and error. Samples arriving while destroyed or inactive,
    * or from another session, are dropped; a null sample becomes error 4.
    */
   public final void handleSample(final long requestSessionId, final LocationFix candidate, final LocationRequest request) {
      if (destroyed || !active || requestSessionId != sessionId) return; LocationFix fix = candidate == null ? LocationFix.error(4, "Empty location sample") : candidate;
      boolean accepted = false;
      if (fix.errorCode == 0) {
         // A good fix that is too coarse goes only to sampleListener; it neither reaches the
         // callback nor rearms the timeout. For example, with accuracy 20 a 35 m fix stops here.
         if (fix.accuracy > request.accuracy) { awaitingAccuracy = true; if (sampleListener != null) sampleListener.recordMeasurement(fix, false, "requested_accuracy"); return; }
         // In this state, fourthFix is the last accepted fix and secondFix the last accepted
         // precise GPS fix. firstFix with firstIndex tracks a chain of out-of-order GPS fixes, and
         // thirdFix with secondIndex a run of jumping fixes.
         TrackState state = filter;
         long now = System.currentTimeMillis();
         long maxAge = request.maxAge;
         float maxAccuracy = request.accuracy;
         // Classifies the sample against the previously accepted fixes and decides whether it is accepted
         classify:
         {
            if (fix.errorCode != 0) {
               state.label = "error";
            } else {
               long fixTime = fix.timeMs;
               long age = now - fixTime;
               // A fix older than maxAge, or more than 2000 ms in the future, is stale. With the
               // 10000 ms default, a fix taken 12 s ago is labelled stale.
               if (age <= maxAge && age >= -2000L) {
                  float accuracy = fix.accuracy;
                  // Accuracy must be positive and within the requested limit, or within 2000 m
                  // when that limit is infinite or NaN. With the default infinite limit, a 2500 m
                  // fix is rejected as accuracy.
                  if (!(accuracy <= 0.0F) && !(accuracy > (Float.isInfinite(maxAccuracy) || Float.isNaN(maxAccuracy) ? 2000.0F : maxAccuracy))) {
                     // Precise GPS means provider gps with accuracy of 30 m or better.
                     boolean preciseGps = "gps".equals(fix.provider) && accuracy <= 30.0F;
                     LocationFix gps;
                     long gpsAge;
                     // A non-GPS fix is rejected while a precise GPS fix from the last 3 s (or up
                     // to 2 s ahead) exists, unless it beats 75% of that fix's accuracy. Against a
                     // 10 m GPS fix, 8 m is rejected and 7 m passes.
                     if (!"gps".equals(fix.provider) && (gps = state.secondFix) != null
                             && (gpsAge = now - gps.timeMs) >= -2000L && gpsAge <= 3000L && accuracy >= gps.accuracy * 0.75) {
                        state.label = "gps_preferred";
                        accepted = false;
                     } else {
                        LocationFix previous = state.fourthFix;
                        String status;
                        if (previous != null) {
                           long previousTime = previous.timeMs;
                           long delta = fixTime - previousTime;
                           // Fixes not newer than the last accepted one are always rejected as
                           // out_of_order. A precise GPS fix up to 1500 ms behind a non-GPS fix
                           // may still become the GPS reference.
                           if (delta <= 0L) {
                              if (preciseGps && !"gps".equals(previous.provider) && delta >= -1500L && age <= 3000L) {
                                 LocationFix lastGps = state.secondFix;
                                 if (lastGps == null || fixTime > lastGps.timeMs) {
                                    // The radius is twice the summed accuracies, at least 35 m: 10
                                    // m and 5 m give 35 m, while 20 m and 10 m give 60 m.
                                    boolean consistent = TrackState.distanceMeters(state.fourthFix, fix) <= Math.max(35.0F, (state.fourthFix.accuracy + accuracy) * 2.0F);
                                    LocationFix gpsCandidate = state.firstFix;
                                    if (gpsCandidate == null || fixTime > gpsCandidate.timeMs) {
                                       long sinceCandidate = gpsCandidate == null ? 0L : fixTime - gpsCandidate.timeMs;
                                       // The chain grows when this fix follows the last candidate
                                       // by under 3 s and lies within 60 m/s of travel plus twice
                                       // its accuracy, at least 30 m. At 2 s and 10 m accuracy,
                                       // that allows 150 m; otherwise the count restarts at 1.
                                       state.firstIndex = sinceCandidate > 0L && sinceCandidate < 3000L && TrackState.distanceMeters(gpsCandidate, fix)
                                               < sinceCandidate * 60L / 1000.0 + Math.max(30.0F, accuracy * 2.0F)
                                               ? state.firstIndex + 1 : 1;
                                       state.firstFix = fix;
                                    }
                                    // An inconsistent GPS fix becomes the reference once three
                                    // chained candidates agree. It also seeds the jump run at 3,
                                    // so a following jump that agrees with it is accepted at once.
                                    if (consistent || state.firstIndex >= 3) {
                                       state.secondFix = fix;
                                       if (!consistent) {
                                          state.thirdFix = fix;
                                          state.secondIndex = 3;
                                       }
                                    }
                                 }
                              }
                              state.label = "out_of_order";
                              accepted = false;
                              break classify;
                           }
                           // Within 3 s of the last accepted fix, a much coarser fix is rejected
                           // when that fix was 30 m or better. After a 20 m fix the limit is 50 m;
                           // after a 30 m fix it is 75 m.
                           if (now - previousTime < 3000L) {
                              float previousAccuracy = previous.accuracy;
                              if (previousAccuracy <= 30.0F && accuracy > Math.max(50.0, previousAccuracy * 2.5)) {
                                 state.label = "poorer_provider";
                                 accepted = false;
                                 break classify;
                              }
                           }
                           double seconds = delta / 1000.0;
                           LocationFix last = state.fourthFix;
                           double speed = Math.max(last.hasSpeed ? last.speed : 0.0F, fix.hasSpeed ? fix.speed : 0.0F);
                           double tolerance = Math.max(35.0F, (state.fourthFix.accuracy + accuracy) * 2.0F);
                           // Reach is the larger reported speed, capped at 60 m/s, times 1.8 (at
                           // least 15), times elapsed seconds, plus the tolerance. At 10 m/s over
                           // 2 s with two 10 m fixes, 18*2 + 40 gives 76 m. Only gaps under 15 s
                           // are checked.
                           double reach = Math.max(15.0, Math.min(60.0, speed) * 1.8) * seconds + tolerance;
                           if (seconds < 15.0 && TrackState.distanceMeters(state.fourthFix, fix) > reach) {
                              // Each further jump within 3 s that stays near the previous jump
                              // candidate raises the count. The third in a row is accepted as
                              // reacquired instead of rejected.
                              LocationFix jump = state.thirdFix;
                              if (jump != null) {
                                 long jumpTime = jump.timeMs;
                                 if (fixTime > jumpTime && fixTime - jumpTime < 3000L) {
                                    double jumpDistance = TrackState.distanceMeters(jump, fix);
                                    double jumpTolerance = Math.max(30.0F, accuracy * 2.0F);
                                    if (jumpDistance < (fixTime - state.thirdFix.timeMs) * 60L / 1000.0 + jumpTolerance) {
                                       state.secondIndex++;
                                    } else {
                                       state.secondIndex = 1;
                                    }
                                 } else {
                                    state.secondIndex = 1;
                                 }
                              } else {
                                 state.secondIndex = 1;
                              }
                              state.thirdFix = fix;
                              if (state.secondIndex < 3) {
                                 state.label = "jump";
                                 accepted = false;
                                 break classify;
                              }
                              status = "reacquired";
                           } else {
                              status = "accepted";
                           }
                        } else {
                           status = "initial";
                        }
                        // The fix becomes the reference and the jump run is cleared. A precise GPS
                        // fix also becomes the GPS reference and ends any out-of-order chain.
                        state.label = status;
                        state.fourthFix = fix;
                        if (preciseGps) {
                           state.secondFix = fix;
                           state.firstFix = null;
                           state.firstIndex = 0;
                        }
                        state.thirdFix = null;
                        state.secondIndex = 0;
                        accepted = true;
                     }
                  } else {
                     state.label = "accuracy";
                     accepted = false;
                  }
               } else {
                  state.label = "stale";
                  accepted = false;
               }
            }
         }
         int idle = Defaults.IDLE;
         // Any sample not labelled stale or accuracy, accepted or not, marks the source as live in
         // timing.
         if (!"stale".equals(filter.label) && !"accuracy".equals(filter.label)) {
            timing.lastSampleMillis = SystemClock.elapsedRealtime();
            timing.enabled = true;
            timing.matchCount = 0;
         }
         if (sampleListener != null) sampleListener.recordMeasurement(fix, accepted, filter.label);
         // Checked again after sampleListener runs, so a listener that stopped or destroyed the
         // client ends processing here.
         if (!accepted || destroyed || !active || requestSessionId != sessionId) return;
         awaitingAccuracy = false;
         FillLayer2 heading = headingSensor;
         if (heading != null) {
            HeadingFilter headingFilter = (HeadingFilter) heading.headingState;
            synchronized (headingFilter) {
               // The course estimate is fed only while a sensor listener is registered.
               if (heading.sensorListener != null) {
                  // A fix whose time is far from the wall clock resets the course estimate
                  long skew = Math.abs(System.currentTimeMillis() - fix.timeMs);
                  double course = Double.NaN;
                  if (skew > 2000L) {
                     headingFilter.smoothedYaw = Double.NaN;
                     headingFilter.inputYaw = Double.NaN;
                     headingFilter.stableCount = 0;
                     headingFilter.lastYawMs = 0L;
                     headingFilter.lastUpdateMs = 0L;
                  } else {
                     // A fix without a bearing feeds NaN as its course.
                     headingFilter.addSample(fix.hasBearing ? fix.bearing : course, fix.hasSpeed ? fix.speed : 0.0, fix.accuracy, fix.bearingAccuracy,
                             SystemClock.elapsedRealtime());
                  }
               }
            }
         }
         // start may later offer lastFix as a cached fix; setConsent and setOptions clear it.
         lastFix = fix;
         UsageScope scope = usageScope;
         long elapsedRealtime = SystemClock.elapsedRealtime();
         // The listener list is copied to an array and handed to the dispatcher's single worker,
         // which discards the task when its queue is full.
         CopyOnWriteArrayList<ListenerInfo> listeners = LocationDispatcher.listeners;
         if (fix.errorCode == 0 && !listeners.isEmpty()) {
            ListenerInfo[] registered = listeners.toArray(new ListenerInfo[0]);
            LocationDispatcher.executor.execute(new ReleaseTask(registered, fix, scope, elapsedRealtime));
         }
         // Single-fix mode keeps the most accurate accepted fix. It reaches deliverFix at once
         // only when fallbackPending is set.
         if (request.singleFix) {
            if (bestFix == null || fix.accuracy < bestFix.accuracy) bestFix = fix;
            if (fallbackPending) deliverFix(requestSessionId, bestFix, request);
            return;
         }
      } else {
         int idle = Defaults.IDLE;
         if (sampleListener != null) sampleListener.recordMeasurement(fix, false, "source_error");
      }
      // A single-fix session hit by an error other than code 1 delivers the best fix collected so
      // far instead.
      if (request.singleFix && fix.errorCode != 1 && bestFix != null) fix = bestFix;
      deliverFix(requestSessionId, fix, request);
   }

   /**
    * Requests that retain fixes, which every single-fix request does, stop after this delivery.
    * Otherwise error 1 stops the session, codes 0, 3 and 7 push the timeout out, and other codes
    * leave the timer as it is.
    */
   public final void deliverFix(
           final long requestSessionId,
           LocationFix fix,
           final LocationRequest request) {
      if (destroyed || !active || requestSessionId != sessionId) return;
      if (!request.retainFix) {
         int code = fix.errorCode;
         if (code == 1) stop();
         else if (code == 0 || code == 3 || code == 7) scheduleTimeout(requestSessionId, request);
      } else {
         stop();
      }
      // Read after any stop() above; if the callback starts or stops the client, the id moves on
      // and no lookup starts.
      final long session = sessionId;
      final LocationSession resolver = addressResolver;
      final boolean resolveAddress = request.resolveAddress
              && fix.errorCode == 0
              && resolver != null;
      // The fix passes through reuseNearby before the callback sees it.
      if (resolveAddress) fix = resolver.reuseNearby(fix);
      if (callback != null) callback.onLocation(fix);
      if (resolveAddress && !destroyed && sessionId == session) {
         PoiRequest poiRequest = new PoiRequest(session, this);
         // Reverse geocoding runs at most every 30 s while the address is still pending
         if ("pending".equals(resolver.reuseNearby(fix).state) && !resolver.busy && SystemClock.elapsedRealtime() >= resolver.expiresAtMs) {
            // This number identifies the lookup to its LookupCallback; stop and destroy advance
            // the same counter.
            long requestNumber = resolver.timeoutMs += 1L;
            resolver.busy = true;
            resolver.expiresAtMs = SystemClock.elapsedRealtime() + 30000L;
            try {
               if (resolver.source == null) {
                  CallbackDispatcher dispatcher = resolver.listener;
                  // The geocoding client is created on first use from the dispatcher's context and
                  // reused until destroy.
                  resolver.source = new GeocodingClient(BaseSingleton.getDefaultClient((Context) dispatcher.target));
               }
               GeocodingClient geocoder = resolver.source;
               geocoder.listener = new LookupCallback(resolver, requestNumber, fix, poiRequest);
               LocationQuery query = new LocationQuery(new LatLng2(fix.latitude, fix.longitude), 1000.0F, "gps").normalize();
               geocoder.execute(new RequestHandler(geocoder, 6, query), new GeocodingCallback(geocoder, 0));
            } catch (RuntimeException exception) {
               resolver.busy = false;
               new ServiceException(2003, "ADDRESS_NOT_INITIALIZED",
                       "Address service unavailable; configure the SDK client and placeSearch permission", "");
               poiRequest.applyResult(fix.withSource(null, "error"));
            }
         }
      }
   }

   /**
    * Returns NaN unless a registered sensor has at least 3 stable updates. It also needs lastYawMs
    * at most 3 s old and not ahead, a sensor update within 250 ms, and inputYaw and prevYaw within
    * 25 degrees.
    */
   public final double getHeading() {
      checkMainThread();
      FillLayer2 heading = headingSensor;
      double result = Double.NaN;
      if (heading != null) {
         synchronized (heading.headingState) {
            if (heading.sensorListener != null) {
               HeadingFilter state = (HeadingFilter) heading.headingState;
               long now = SystemClock.elapsedRealtime();
               if (state.stableCount >= 3) {
                  long courseTime = state.lastYawMs;
                  if (now - courseTime <= 3000L && now - state.lastUpdateMs <= 250L && now >= courseTime
                          && !(HeadingFilter.angleDifference(state.inputYaw, state.prevYaw) > 25.0)) {
                     // Current sensor azimuth corrected by the offset between course and azimuth, normalized to [0, 360)
                     double azimuth = state.yaw;
                     // Example: with inputYaw 90, prevYaw 80 and yaw 200, (10 + 540) % 360 gives
                     // 190, and 190 + 200 - 180 gives 210.
                     result = (((state.inputYaw - state.prevYaw + 540.0) % 360.0 + azimuth - 180.0) % 360.0 + 360.0) % 360.0;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Runs once; a second call returns before the thread check. After stopping, it cancels queued
    * work and the timeoutCallback, then cancels and destroys the geocoder. Finally it clears
    * callback and sampleListener, so nothing more is reported.
    */
   public final void destroy() {
      if (destroyed) return;
      checkMainThread(); stop(); synchronized (lock) { cancelled = true; pendingQueue.clear(); }
      handler.removeCallbacks(timeoutCallback);
      LocationSession resolver = addressResolver;
      if (resolver != null) {
         resolver.timeoutMs += 1L;
         resolver.busy = false;
         BaseRequest pending = resolver.source;
         if (pending != null) pending.cancelActive();
         resolver.lastFix = null;
         GeocodingClient geocoder = resolver.source;
         if (geocoder != null) geocoder.destroy();
         resolver.source = null;
      }
      destroyed = true; callback = null; sampleListener = null;
   }
}
