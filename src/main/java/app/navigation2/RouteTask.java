/*
 * Packs deferred actions for NavigationFragment, VoiceGuidance and NavigationForegroundService
 * into a single Runnable; kind selects the action, and target, revision, extra and payload change
 * meaning with it. The fragment actions drop outdated work by comparing revision with a fragment
 * counter. Kind 0 restores a cached route, kind 1 forwards a route result, kinds 2 and 3 report
 * planning failures, kind 4 starts a background map task and kind 5 adds an alternative route.
 * Kind 6 builds an offline voice WAV and posts kind 7 on failure to fall back to text-to-speech.
 * Every other kind, 8 from its constructor, downloads offline routing data for the service.
 */
package app.navigation2;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.guidance.WeightMode;
import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.navigation4.ProgressScheduleTask;
import app.navigation4.RouteCacheEntry;
import app.navigation4.SavedNavigationState;
import app.navigation4.TrafficExecutors;
import app.route2.RouteResult;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.AudioPlaybackTask;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.OpusClipCache;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.VoiceGuidance;
import cn.zalleno.mapsdk.internal.WavLruCache;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import offline.OfflineRouteCache;

import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

public final class RouteTask implements Runnable
{
    // Selects which deferred action run() performs.
    public final int kind;
    /**
     * Object acted on; run() casts it to the type its kind expects.
     */
    public final Object target;
    /**
     * A fragment request counter for kinds 0 to 5, the voice sequence for kinds 6 and 7, and the
     * id passed to calculateRoute for kind 8.
     */
    public final int revision;
    /**
     * For example, in kind 0 extra is the RouteCacheEntry and payload the optional
     * SavedNavigationState.
     */
    public final Object extra;
    public final Object payload;

    @Override
    public final void run()
    {
        switch(this.kind)
        {
            case 0:
                NavigationHelper[] pois = NavigationFragment.POI_CATEGORIES;
                NavigationFragment NF = ((NavigationFragment) (this.target));

                // Runs only while the fragment is attached and no newer request has started;
                // revision 3 against pendingRequestCount 4 does nothing.
                if (NF.isAdded() && this.revision == NF.pendingRequestCount)
                {
                    RouteCacheEntry routeCacheEntry = (RouteCacheEntry) extra;
                    if (routeCacheEntry == null)
                    {
                        // Without a cache entry only a message is shown, worded by
                        // isSilentPreparation, and no fragment state changes.
                        NF.showStatusMessage(NF.localize(NF.isSilentPreparation() ? "暂无可用路线，请联网规划" : "没有可用的缓存路线，请先联网规划路线"), false);
                        return;
                    }

                    NF.currentRoute = routeCacheEntry.route;

                    // The destination defaults to the route's last point; a saved state replaces
                    // it below.
                    NF.destinationPoint = NF.currentRoute.getGeometry().get(NF.currentRoute.getGeometry().size() - 1);
                    SavedNavigationState savedNavigationState = (SavedNavigationState) payload;
                    // The previous route and checkpoint are kept only when a saved state is being
                    // resumed.
                    NF.lastRoute2 = savedNavigationState == null ? null : NF.currentRoute;
                    NF.routeStore = savedNavigationState == null ? null : savedNavigationState.checkpoint;
                    String region = NF.currentRoadName = routeCacheEntry.region;
                    // Selection and location fields are cleared before the optional restore so no
                    // old values survive.
                    NF.destination3 = null;
                    NF.currentLocation = null;
                    NF.destinationSelected = false;
                    NF.cachedLocationTime = null;
                    NF.destination2 = null;
                    if (savedNavigationState != null)
                    {
                        NF.destinationPoint = savedNavigationState.destination;
                        NF.cachedLocationTime = savedNavigationState.entrance;
                        // destinationSelected is true exactly when the saved state has a selected
                        // start.
                        NF.destinationSelected = (NF.destination3 = savedNavigationState.selectedStart) != null;
                        boolean restored_enabled = savedNavigationState.voiceEnabled;
                        if (NF.foregroundService != null)
                        {
                            NF.foregroundService.setGuidanceEnabled(restored_enabled);
                        }
                        if (NF.guidanceController != null)
                        {
                            NF.guidanceController.setEnabled(restored_enabled, false);
                        }
                    }
                    // The restored route becomes the only option: the per-mode cache is emptied
                    // and waypoints holds just this route.
                    NF.cacheByMode.clear();
                    NF.waypoints.clear();
                    NF.waypoints.add(NF.currentRoute);
                    NF.destination = null;
                    NF.arrivalNotified = false;
                    // A new tracker is built for the restored route, in place of the one for any
                    // earlier route.
                    NF.navigator = new RouteTracker2(NF.currentRoute, false);
                    NF.updateRouteOptions();
                    NF.refreshMapOverlays2();
                    NF.drawRoutePreview(NF.currentRoute);
                    NF.updatePreviewState(true);

                    if (NF.instructionText2 != null)
                    {
                        // Distance is shown in tenths of a kilometre: 12345 m gives round(123.45)
                        // = 123, shown as 12.3.
                        NF.showInstruction(region + (NF.isSilentPreparation() ? "\n" : NF.localize("\n已缓存路线 · ")) + (Math.round(NF.currentRoute.getDistanceMeters() / 100d) / 10d) + NF.localize(" 公里"));
                    }

                    if (NF.startButton != null)
                    {
                        NF.startButton.setText(NF.localize("开始导航"));
                    }
                    if (NF.connectionBanner != null)
                    {
                        NF.connectionBanner.setVisibility(View.GONE);
                    }
                    if (!NF.isSilentPreparation())
                    {
                        NF.showStatusMessage(NF.localize("路线已恢复，可离线导航；请检查离线重算准备情况"), false);
                    }
                    NF.loadRoute(NF.currentRoute, false);
                    if (savedNavigationState != null)
                    {

                        // With a saved state, navigation resumes at once rather than waiting for
                        // the user.
                        NF.onNavigateClicked();
                    }
                }
                return;
            case 1:
                pois = NavigationFragment.POI_CATEGORIES;
                NavigationFragment nf = ((NavigationFragment) (this.target));
                nf.onRouteResult(this.revision, (ZallenoRoute) extra, (RouteResult) payload);
                return;
            case 2:
                nf = ((NavigationFragment) (this.target));
                // Applies only while the route service exists and no newer plan has started.
                if (nf.routeService != null && this.revision == nf.routePlanRevision)
                {
                    // pendingTask is cleared even when no error is reported, because the flag only
                    // decides whether to report.
                    nf.pendingTask = null;
                    if (nf.arrivalNotified2)
                    {
                        Throwable throwable = (Exception) extra;
                        // An IllegalStateException is unwrapped so that a ServiceException inside
                        // it supplies the status code; anything else reports 1001.
                        Throwable throwable1 = throwable instanceof IllegalStateException ? throwable.getCause() : throwable;
                        int code = throwable1 instanceof ServiceException ? ((ServiceException) throwable1).statusCode : 1001;
                        // The text uses the outer exception's message, or a generic
                        // planning-failure text when it is null.
                        String msg = nf.localize("前往起点的路线规划失败") + " · " + Objects.toString(throwable.getMessage(), nf.localize("路线规划失败"));
                        nf.showStatusMessage(msg, false);
                        ZallenoNavigationListener Listener =
                                (TravelMode) payload == TravelMode.WALKING && nf.navigationListener2 != null ? nf.navigationListener2 : nf.onRouteChangedListener;
                        Listener.onError(code, msg);
                    }
                    nf.arrivalNotified2 = false;
                }
                return;
            case 3:
                NavigationHelper[] p = NavigationFragment.POI_CATEGORIES;
                NavigationFragment NfF = ((NavigationFragment) (this.target));
                // Uses the same attached-and-latest check as kind 0.
                if (NfF.isAdded() && this.revision == NfF.pendingRequestCount)
                {
                    NfF.arrivalNotified3 = false;
                    NfF.destination = null;

                    RuntimeException e = (RuntimeException) extra;
                    String str = e.getMessage() == null ? NfF.localize("路线规划失败") : e.getMessage();
                    if (NfF.instructionText2 != null)
                    {
                        // The road name is shown above the error, or a generic destination label
                        // when no name is set.
                        NfF.showInstruction((NfF.currentRoadName == null ? NfF.localize("目的地") : NfF.currentRoadName) + "\n" + str);
                    }
                    NfF.showStatusMessage(str, false);

                    ((ZallenoNavigationListener) payload).onError(1001, str);
                    return;
                }
                return;
            case 4:
                NfF = ((NavigationFragment) (this.target));
                // Starts work only if the route is still the current one, serviceBound2 is false
                // and no cancel has happened since; cancelCount moving past revision drops it.
                if (NfF.routeService != null && NfF.currentRoute == (ZallenoRoute) payload && !NfF.serviceBound2 && this.revision ==
                                                                                                                  NfF.cancelCount)
                {
                    // Any earlier route future is cancelled before the new task is stored in
                    // mapDownloadTask.
                    NfF.cancelRouteFuture();
                    Context ctx;
                    ctx = NfF.requireContext().getApplicationContext();
                    // The background task gets the application context rather than the fragment.
                    NfF.mapDownloadTask = TrafficExecutors.EXECUTOR.submit(new MapBackgroundTask(NfF,
                            ctx, (RouteCacheEntry) extra, (ZallenoRoute) payload, revision));
                }
                return;
            case 5:
                NfF = ((NavigationFragment) (this.target));
                if (NfF.routeService != null && this.revision == NfF.pendingRequestCount)
                {
                    // An alternative is considered only while driving, not navigating, with a
                    // route task pending and the current route still cached for the mode in extra.
                    if (NfF.routeTask != null && !NfF.isNavigating && !NfF.serviceBound2 && NfF.travelMode == TravelMode.DRIVING &&
                        NfF.currentRoute != null && NfF.currentRoute == NfF.cacheByMode.get((WeightMode) extra))
                    {
                        NfF.routeTask = null;

                        ZallenoRoute ZallenoRoute_current = NfF.currentRoute;

                        // Best route per mode; it starts with the current route under the
                        // requested mode.
                        EnumMap ZallenoRoute_primary = new EnumMap(WeightMode.class);
                        ZallenoRoute_primary.put((WeightMode) (extra), ZallenoRoute_current);
                        ZallenoRoute ZallenoRoute_alternative = (ZallenoRoute) payload;
                        // The two routes are compared only when they share a routing revision;
                        // otherwise the alternative cannot win a mode.
                        if (ZallenoRoute_alternative != null && ZallenoRoute_current.getRoutingRevision().equals(
                                ZallenoRoute_alternative.getRoutingRevision()))
                        {
                            // TIME favours shorter duration, then shorter distance, and keeps the
                            // current route on a full tie; 600 s/5 km against 540 s/6 km gives the
                            // alternative.
                            int cmp = Long.compare(ZallenoRoute_current.getDurationSeconds(), ZallenoRoute_alternative.getDurationSeconds());
                            if (cmp == 0)
                            {
                                cmp = Double.compare(ZallenoRoute_current.getDistanceMeters(), ZallenoRoute_alternative.getDistanceMeters());
                            }
                            ZallenoRoute ZallenoRoute_time = cmp <= 0 ? ZallenoRoute_current : ZallenoRoute_alternative;
                            // DISTANCE uses the reverse order, so in the same example the current
                            // route wins.
                            cmp = Double.compare(ZallenoRoute_current.getDistanceMeters(), ZallenoRoute_alternative.getDistanceMeters());
                            if (cmp == 0)
                            {
                                cmp = Long.compare(ZallenoRoute_current.getDurationSeconds(), ZallenoRoute_alternative.getDurationSeconds());
                            }
                            ZallenoRoute ZallenoRoute_distance = cmp <= 0 ? ZallenoRoute_current : ZallenoRoute_alternative;
                            ZallenoRoute_primary.put(WeightMode.TIME, ZallenoRoute_time);
                            ZallenoRoute_primary.put(WeightMode.DISTANCE, ZallenoRoute_distance);
                        }
                        EnumMap ZallenoRoute_visible = new EnumMap(WeightMode.class);
                        ZallenoRoute_visible.put((WeightMode) (extra), ZallenoRoute_current);
                        // An alternative that won either mode is shown under the mode opposite to
                        // extra, whichever mode it won.
                        if (ZallenoRoute_alternative != null && ZallenoRoute_primary.containsValue(ZallenoRoute_alternative))
                        {
                            ZallenoRoute_visible.put((WeightMode) extra == WeightMode.TIME ?
                                                WeightMode.DISTANCE : WeightMode.TIME,
                                    ZallenoRoute_alternative);
                        }

                        // The map reaches two entries only when the alternative was added, and
                        // only then is it merged and listed in waypoints.
                        if (ZallenoRoute_visible.size() >= 2)
                        {
                            NfF.cacheByMode.putAll(ZallenoRoute_visible);
                            NfF.waypoints.add(ZallenoRoute_alternative);
                            NfF.updateRouteOptions();
                            Log.i("RoutePlanning", "alternative-visible");
                        }
                    }
                }
                return;
            case 6:
                VoiceGuidance VG = ((VoiceGuidance) (this.target));
                File serviceningTask = null;
                try
                {
                    List cueIds = (List) extra;
                    int cacheSequence = revision;
                    List wavClips = new ArrayList();
                    // The cue source is created on first use and kept on the VoiceGuidance.
                    if (VG.cueSource == null)
                    {
                        VG.cueSource = new OpusClipCache(VG.context.getAssets());
                    }
                    for (Iterator iterator = cueIds.iterator(); iterator.hasNext(); )
                    {
                        String cueId = (String) iterator.next();
                        // Stopping, disabling or a newer sequence ends the work before each clip
                        // is loaded, with no file written yet.
                        if (VG.stopped || !VG.enabled || cacheSequence != VG.sequence)
                        {
                            return;
                        }
                        wavClips.add(WavLruCache.normalize(VG.cueSource.loadClip(cueId)));
                    }
                    // Checked again after loading, since the last clip may have taken time.
                    if (VG.stopped || !VG.enabled || cacheSequence != VG.sequence)
                    {
                        return;
                    }
                    // The WAV goes to a temporary file in the app cache directory.
                    serviceningTask = File.createTempFile("nuvo-offline-", ".wav", VG.context.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(serviceningTask))
                    {
                        output.write(MapUtils.concatWavClips(wavClips));
                    }
                    // Under the lock a stop that happened during writing still counts: the file is
                    // deleted instead of played.
                    synchronized (VG.lock)
                    {
                        if (VG.stopped)
                        {
                            serviceningTask.delete();
                        }
                        else
                        {
                            // The file is recorded in speechFiles before playback of this sequence
                            // is posted.
                            VG.speechFiles.add(serviceningTask);
                            VG.handler.post(new AudioPlaybackTask(VG, serviceningTask, cacheSequence));
                        }
                        return;
                    }
                }
                catch (IOException e)
                {
                    // A partly written file is deleted before the failure is posted as kind 7 with
                    // the same sequence and text.
                    if (serviceningTask != null)
                    {
                        serviceningTask.delete();
                    }
                    VG.handler.post(new RouteTask(
                            VG, revision, e, (String)payload, 7
                    ));
                    return;
                }
                catch (RuntimeException e)
                {
                    if (serviceningTask != null)
                    {
                        serviceningTask.delete();
                    }
                    // Runtime failures take the same path as I/O failures.
                    VG.handler.post(new RouteTask(
                            VG, revision, e,(String)payload, 7
                    ));
                }
                return;
            case 7:
                VG = ((VoiceGuidance) (this.target));
                {
                    int sequence = revision;
                    Exception e = (Exception) extra;
                    String text = (String) payload;
                    // Falls back only if voice is not stopped and no newer sequence exists; the
                    // text is kept for initTts to speak.
                    if (!VG.stopped && sequence == VG.sequence)
                    {
                        Log.w("NuvoVoice", "Bundled voice could not be prepared", e);
                        VG.paused = true;
                        VG.pendingText = text;
                        VG.initTts();
                    }
                }
                return;
            default:
                NavigationForegroundService nFS = ((NavigationForegroundService) target);
                RouteCacheEntry routeCacheEntry = (RouteCacheEntry) extra;
                ZallenoRoute route = (ZallenoRoute) payload;
                int integer = this.revision;
                NavigationForegroundService current = NavigationForegroundService.currentInstance;
                MapServiceClient serviceClient = null;

                try
                {
                    // Interruption is checked between stages so a cancelled future stops early;
                    // the finally block still runs on those returns.
                    if (Thread.currentThread().isInterrupted())
                    {
                        return;
                    }
                    OfflineRouteCache routeCache = new OfflineRouteCache(nFS.getApplicationContext(), routeCacheEntry.path,
                            routeCacheEntry.profile, routeCacheEntry.language, route,
                            3);
                    // Route calculation runs first with false on local data, then again with true
                    // after the download.
                    nFS.calculateRoute(routeCache, route, integer, false);

                    if (Thread.currentThread().isInterrupted())
                    {
                        return;
                    }

                    Context applicationContext = nFS.getApplicationContext();
                    String mapProfile = routeCacheEntry.path;
                    String waypointOrderId = routeCacheEntry.profile;
                    serviceClient = new MapServiceClient(mapProfile, waypointOrderId,
                            BaseSingleton.createTokenProvider(applicationContext,
                                    mapProfile, waypointOrderId), null);

                    // The client is published as routeSession while it is in use; the finally
                    // block clears it only if no other client replaced it.
                    nFS.routeSession = serviceClient;
                    serviceClient.setPublication(routeCacheEntry.language);
                    if (Thread.currentThread().isInterrupted())
                    {
                        return;
                    }
                    // The download reports to a SearchResultHandler bound to this route and id.
                    routeCache.download(serviceClient, new SearchResultHandler(nFS, route, integer));
                    nFS.calculateRoute(routeCache, route, integer, true);
                }
                catch(Exception exception1)
                {
                    // Any exception posts ProgressScheduleTask mode 2 with the same id to the
                    // service's main handler.
                    nFS.mainHandler.post(new ProgressScheduleTask(nFS, integer, 2));
                }
                finally
                {
                    if (serviceClient != null)
                    {
                        serviceClient.close();
                    }
                    if (nFS.routeSession == serviceClient)
                    {
                        nFS.routeSession = null;
                    }
                }
        }

    }

    /**
     * Builds the service download action, which run() reaches through its default branch.
     */
    public RouteTask(final NavigationForegroundService service, final RouteCacheEntry routeCacheEntry, final ZallenoRoute routeBand, final int n) {
        this.kind = 8;
        this.target = service;
        this.extra = routeCacheEntry;
        this.payload = routeBand;
        this.revision = n;
    }

    /**
     * Builds the kind 4 map task action, compared against cancelCount in run().
     */
    public RouteTask(final NavigationFragment navigationFragment, final ZallenoRoute routeBand, final int n, final RouteCacheEntry routeCacheEntry) {
        this.kind = 4;
        this.target = navigationFragment;
        this.payload = routeBand;
        this.revision = n;
        this.extra = routeCacheEntry;
    }

    /**
     * Builds the voice action; the text travels on so kind 7 can hand it to text-to-speech.
     */
    public RouteTask(final VoiceGuidance voiceGuidance, final List cueIds, final int sequence, final String text) {
        this.kind = 6;
        this.target = voiceGuidance;
        this.extra = cueIds;
        this.revision = sequence;
        this.payload = text;
    }

    /**
     * Takes the kind explicitly and is used for kinds without their own constructor, such as the
     * kind 7 post in kind 6.
     */
    public RouteTask(Object target, int revision, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.revision = revision;
        this.extra = extra;
        this.payload = payload;
    }
}
