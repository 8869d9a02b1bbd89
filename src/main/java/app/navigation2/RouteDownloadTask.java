/*
 * Finishes a download of the map along the route, on the owner's side. It first checks that the
 * result still belongs to the current generation, layout and route. It then updates the download
 * and retry state and, outside navigation, replaces the old route with the refreshed one
 * everywhere it is referenced. It offers the cue plan to a running navigation and ends with a
 * progress or completion message. downloaded == total means success; a smaller count is partial
 * and may schedule a retry with backoff.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.RetryState;
import app.guidance.WeightMode;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;

import java.util.Map;

public final class RouteDownloadTask implements Runnable {
    public final NavigationFragment owner;

    public final int generation;

    public final int downloaded;

    public final int total;

    public final boolean allowRetry;

    public final int supplementCount;

    public final ZallenoRoute route;

    public final ZallenoRoute newRoute;

    public final CueBuilder builder;

    public RouteDownloadTask(NavigationFragment owner, int generation, ZallenoRoute route, int downloaded, int total, boolean allowRetry, ZallenoRoute newRoute, CueBuilder builder, int supplementCount) {
        this.owner = owner;
        this.generation = generation;
        this.route = route;
        this.downloaded = downloaded;
        this.total = total;
        this.allowRetry = allowRetry;
        this.newRoute = newRoute;
        this.builder = builder;
        this.supplementCount = supplementCount;
    }

    @Override
    public final void run() {
                // Generation guard: discard if inputs changed
                if (generation != owner.cancelCount
                        || owner.containerLayout == null

                        || owner.currentRoute != route) {
                    return;
                }

                owner.downloadPaused = false;
                // following becomes true only on a complete download. DeferredUiTask id 6 reloads
                // the route only while following is false.
                owner.following = (downloaded == total);

                // Reset retry counter on success
                if (owner.following) {
                    // dataVersion counts retries. Success resets it, and a retry increments it
                    // before computing the delay, so the first retry uses backoffDelay(1).
                    owner.dataVersion = 0;
                } else if (owner.isSilentPreparation()) {
                    // A partial download retries only during silent preparation and only when
                    // allowRetry is set.
                    if (allowRetry) {
                        owner.uiHandler.postDelayed(owner.delayedAction, RetryState.backoffDelay(++owner.dataVersion));
                    }
                }

                // Handle background cache refresh
                if (newRoute != route && !owner.isNavigating
                        && !owner.serviceBound2) {
                    owner.currentRoute = newRoute;
                    // Replace stale references to the old route in the waypoints list and cacheByMode map.
                    for (int i_1 = 0; i_1 < owner.waypoints.size(); i_1++) {
                        if (owner.waypoints.get(i_1) == route) {
                            owner.waypoints.set(i_1, newRoute);
                        }
                    }
                    for (Map.Entry<WeightMode, ZallenoRoute> entry : owner.cacheByMode.entrySet()) {
                        if (entry.getValue() == route) {
                            entry.setValue(newRoute);
                        }
                    }
                    // A new RouteTracker2 is built for the new route before the overlays and route
                    // options refresh.
                    owner.navigator = new RouteTracker2(newRoute, false);
                    owner.refreshMapOverlays2();
                    owner.updateRouteOptions();
                }

                // Let the running navigation adopt the plan, then persist it
                boolean adopted = false;
                if (builder != null && owner.serviceBound2
                        && owner.foregroundService != null) {
                    NavigationForegroundService svc = owner.foregroundService;
                    svc.checkMainThread();
                    // The plan is attached only if the service is still navigating the same route
                    // this download was for. Otherwise adopted stays false.
                    if (svc.navigating && svc.activeRoute == route) {
                        adopted = svc.navigator.attachPlan(route, builder);
                    }
                    if (adopted) {
                        // The full entry is loaded by the builder's route, then saved with
                        // saveInterruptedNavigation. A null load skips both steps.
                        RouteCacheEntry fullRoute = RouteCache.load(svc, svc.profile, svc.language, builder.route);
                        if (fullRoute != null) {
                            svc.currentRouteInfo = fullRoute;
                            svc.saveInterruptedNavigation();
                        }
                    }
                }

                if (downloaded == total) {
                    String msg = owner.localize("沿线地图下载完成");
                    if (supplementCount > 0) {
                        msg += owner.localize(" · 补充 ") + supplementCount + owner.localize(" 个主要路口");
                        // This suffix appears only with a bound service, and states whether the
                        // plan was adopted.
                        if (owner.serviceBound2) msg += adopted ? owner.localize("（后续提醒已接入）") : owner.localize("（当前线路正在变化，已保存供下次使用）");
                    }
                    msg += owner.localize(" · 长按清理");
                    owner.showCacheStatus(msg);
                } else {
                    // For example, downloaded 3 and total 8 shows 3/8 between the two localized
                    // pieces.
                    owner.showCacheStatus(owner.localize("沿线地图已保存 ") + downloaded + "/" + total + owner.localize(" · 点击检查与续传"));
                }
                // The label is emptied before refreshCacheLabel runs, so the refresh starts from
                // an empty label.
                owner.cacheLabel = "";
                owner.refreshCacheLabel();
            }
        }
