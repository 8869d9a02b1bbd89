/*
 * Handles the authorization reply for a journey and ignores it once the service stops, or when
 * journeyEpoch or journeySession has changed. On error it falls back to offline and rechecks in 30
 * s, retries in 15 s while the last authorization window is open, or fails the journey. On success
 * it requires the navigation capability, marks the service online and schedules refresh and
 * recheck from the token expiry.
 */
package app.navigation4;

import android.os.Handler;
import android.os.SystemClock;

import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;

/** 导航授权请求的结果回调：校验导航能力，并安排下一次联网核对。 */
public final class RouteRequestCallback implements ResultCallback {

    public final long requestId;
    public final boolean forceRefresh;
    public final MapServiceClient session;
    public final NavigationForegroundService with;

    public RouteRequestCallback(NavigationForegroundService self, long requestId, MapServiceClient session,
                         boolean forceRefresh) {
        this. with = self;
        this.requestId = requestId;
        this.session = session;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onResult(Object result, ServiceException error) {
        JSONObject response = (JSONObject) result;
        NavigationForegroundService service = with;
        if (service.destroyed || !service.navigating || requestId != service.journeyEpoch || session != service.journeySession) {
            return;
        }
        service.trafficLoading = false;
        Handler handler = service.mainHandler;
        NavigationTask refresh = service.refreshRunnable;
        NavigationTask schedule = service.scheduleRunnable;
        long delay;
        boolean forceRefresh = this.forceRefresh;
        if (error != null) {
            // Fallback applies only to errors other than token rejection, and only when an offline
            // route can be used.
            boolean fallback = !error.isTokenRejected() && service.canUseOfflineRoute();
            if (fallback) {
                service.markOffline();
                if (forceRefresh) {
                    service.beginRunning();
                }
                handler.removeCallbacks(refresh);
                handler.removeCallbacks(schedule);
                handler.postDelayed(schedule, 30000);
                service.notifyObservers();
                return;
            }
            // lastNotifyTime is the elapsedRealtime deadline set by the last success. Before that
            // deadline, a non-forced error that is not a token rejection only reposts the schedule
            // 15000 ms later.
            if (!forceRefresh && !error.isTokenRejected() && SystemClock.elapsedRealtime() < service.lastNotifyTime) {
                delay = 15000;
                handler.postDelayed(schedule, delay);
                return;
            }
            // A rejected token clears the route info and cached route before failing. Other errors
            // fail with NAVIGATION_NETWORK and keep the cache.
            if (error.isTokenRejected()) {
                service.currentRouteInfo = null;
                RouteCache.deleteCached(service, service.baseUrl, service.profile);
            }
            if (!error.isTokenRejected()) {
                service.fail("NAVIGATION_NETWORK", "网络暂不可用，且没有有效的缓存路线，请联网重新规划");
                return;
            }
            String msg = "导航授权已失效，请联系管理员";
            service.fail("NAVIGATION_AUTHORIZATION", msg);
            return;
        }
        JSONArray caps = response.optJSONArray("capabilities");
        boolean hasNavigation = false;
        if (caps != null) {
            boolean found = false;
            for (int i = 0; i < caps.length(); i++) {
                if ("navigation".equals(caps.optString(i))) {
                    found = true;
                }
            }
            hasNavigation = found;
        }
        // A missing capabilities array, or one without "navigation", clears the cache and fails
        // like a rejected token.
        if (!hasNavigation) {
            service.currentRouteInfo = null;
            RouteCache.deleteCached(service, service.baseUrl, service.profile);
            String msg = "Key 未开通导航权限";
            service.fail("NAVIGATION_AUTHORIZATION", msg);
            return;
        }
        service.offline = false;
        long now = SystemClock.elapsedRealtime();
        CheckState check = service.checkState;
        // A negative lastCheckedAt marks the first successful check and is set only then.
        if (check.lastCheckedAt < 0) {
            check.lastCheckedAt = now;
        }
        // A forced check stays CHECKING until OnlineCheckTask adopts a route and sets ONLINE.
        check.state = check.forced ? ConnectionState.CHECKING : ConnectionState.ONLINE;
        long now2 = SystemClock.elapsedRealtime();
        // The deadline is now plus the time to token expiry, clamped to 0–300000 ms. For example,
        // expiry 120,000 ms away gives now + 120,000, and an expired token gives now.
        service.lastNotifyTime = Math.max(0, Math.min(300000, session.getTokenExpiry() - System.currentTimeMillis())) + now2;
        handler.removeCallbacks(refresh);
        // The refresh fires at the deadline, but no sooner than 1 ms from now.
        handler.postDelayed(refresh, Math.max(1, service.lastNotifyTime - SystemClock.elapsedRealtime()));
        if (forceRefresh) {
            service.beginRunning();
        }
        handler.removeCallbacks(schedule);
        // The recheck aims 25 s before the deadline, clamped to 1–60 s. With 120,000 ms left that
        // is 95,000, clamped to 60,000; with 20,000 ms left it is −5,000, raised to 1,000.
        delay = Math.max(1000, Math.min(60000, service.lastNotifyTime - SystemClock.elapsedRealtime() - 25000));
        handler.postDelayed(schedule, delay);
    }
}
