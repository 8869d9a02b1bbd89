/*
 * Plans a route online through the store and, when that fails in a retryable way, recomputes it
 * offline. A missing connection is raised as the same IllegalStateException as a request failure,
 * so both take one path. Offline recomputation runs only for WGS84 configurations without a
 * session id while the road is not closed. It tries the service's active route first and the
 * fallback route second, and a validated result is added to offlineRoutes.
 */
package app.navigation4;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.ObserverNotifyTask;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.maps.core.GeoCoordSystem;
import app.maps.core.MapServiceClient;
import app.navigation3.RouteProvider;
import app.navigation3.NavigationEngine;
import offline.OfflineRouteCache;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class OfflineRouteCalculator implements RouteProvider {
   public final NavigationForegroundService service;
   public final LocalRecordStore store;
   public final Long sessionId;
   public final long token;
   public final MapServiceClient config;
   public final ZallenoRoute fallbackRoute;
   public final String origin;
   public final String profile;

   public OfflineRouteCalculator(NavigationForegroundService service, LocalRecordStore store, Long sessionId, long token, MapServiceClient config, ZallenoRoute fallbackRoute, String origin, String profile) {
      this.service = service;
      this.store = store;
      this.sessionId = sessionId;
      this.token = token;
      this.config = config;
      this.fallbackRoute = fallbackRoute;
      this.origin = origin;
      this.profile = profile;
   }

   /**
    * 在线计算路线；可重试的失败且满足条件时（WGS84 坐标、无会话、道路未封闭）
    * 改为离线重算，先基于当前路线，失败后再基于备用路线。
    */
   @Override
   public final ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng end, Float bearing) {
      NavigationForegroundService service = this.service;
      NavigationForegroundService current = NavigationForegroundService.currentInstance;
      try {
         if (!service.hasInternet()) {
            throw new IllegalStateException("网络不可用", new IOException("Offline"));
         }
         return this.store.requestRoute(start, end, bearing, service.routePreference, null, this.sessionId, 10000L);
      } catch (IllegalStateException error) {
         boolean retryable = OfflineRouteCache.isRetryable(error);
         // Observers are notified on the main handler for every retryable failure, even when
         // offline recomputation is then skipped.
         if (retryable) {
            service.mainHandler.post(new ObserverNotifyTask(service, this.token, 1));
         }

         // When offline recomputation is not allowed, the original error propagates unwrapped.
         if (!retryable || service.navigator.roadClosed || this.sessionId != null || this.config.coordinates.target != GeoCoordSystem.WGS84) {
            throw error;
         }

         try {
            ZallenoRoute baseRoute = service.activeRoute;
            OfflineRouteFetcher fetcher = new OfflineRouteFetcher(service, this.origin, this.profile, this.config, start, end, bearing);
            // With no active route, the first attempt already uses fallbackRoute, so a failure
            // there gets no second attempt.
            if (baseRoute == null) {
               baseRoute = this.fallbackRoute;
            }

            ZallenoRoute route;
            try {
               route = fetcher.routeOffline(baseRoute);
            } catch (Exception firstError) {
               // Interruption skips the second attempt, but the rethrown error is still wrapped by
               // the outer catch.
               if (baseRoute == this.fallbackRoute || Thread.currentThread().isInterrupted() || firstError instanceof InterruptedException
                       || firstError instanceof InterruptedIOException) {
                  throw firstError;
               }

               try {
                  route = fetcher.routeOffline(this.fallbackRoute);
               } catch (Exception secondError) {
                  // Keeps the first failure visible as a suppressed exception of the second.
                  secondError.addSuppressed(firstError);
                  throw secondError;
               }
            }

            // The route is validated against end before it is stored in offlineRoutes. A validation
            // failure is wrapped like any other.
            NavigationEngine.validateRoute(route, end);
            service.offlineRoutes.add(route);
            return route;
         } catch (Exception fallbackError) {
            throw new IllegalStateException("离线重算暂不可用：" + fallbackError.getMessage(), fallbackError);
         }
      }
   }
}
