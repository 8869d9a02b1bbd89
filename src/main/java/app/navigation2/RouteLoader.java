/*
 * Receives viewport data callbacks for one pairing of map database and service client and turns
 * them into background area loads. Each data callback goes through scheduleLoad, which keeps only
 * the newest JSON and its flags in a single pending slot and then calls flush. flush starts one
 * AreaLoadTask on the fragment's loadExecutor when no load is in flight and the map is ready. busy
 * stays set until a task such as PrepareTask or ResponseTask clears it and flushes again.
 * Incrementing mapStateVersion invalidates work already in flight.
 */
package app.navigation2;

import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.RoadDataParser;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import app.navigation.NavigationHelper;
import app.route.NavigationHub;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.examples.menu.ReleaseTask;
import app.map3.RouteBand;
import app.map3.ViewportListener;
import app.map3.ViewportLoader;

import java.util.Collections;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class RouteLoader implements ViewportListener {
	public final NavigationFragment mapController;
    public final MapDataDatabase ownerStyleSource;
    public final MapServiceClient sourceKey;

	/**
	 * Single pending slot: a scheduleLoad before flush runs overwrites the earlier JSON, so only
	 * the newest data is loaded.
	 */
	public JSONObject pendingJson;
	/**
	 * scheduleLoad stores its pending, force and cached arguments into pendingCached,
	 * pendingRefresh and pendingForce respectively. pendingForce also marks a region load for
	 * flush and onIdle.
	 */
	public boolean pendingCached, pendingRefresh, pendingForce;
	/**
	 * Set by flush when it hands work to the executor; while it is true flush starts nothing, so
	 * at most one load per loader is in flight.
	 */
	public boolean busy;
	/**
	 * One-shot style consumers: notifyStyleReady nulls each before calling it, and onIdle drops
	 * both.
	 */
	public StyleConsumer callbackA, callbackB;
	/**
	 * Gates callbackB in notifyStyleReady; onIdle resets it to false.
	 */
	public boolean secondaryReady;

	public final RoadDataParser networkQueue = new RoadDataParser();
	public final NavigationHelper queueK;
	public final NavigationHelper queueL;
	public final NavigationHelper queueM;
	public final NavigationHelper queueN;
	public final NavigationHelper queueO;
	public final NavigationHelper queueP;
	public final androidx.activity.m_2 headers;
	public final NavigationHelper queueR;
	public final NavigationHelper queueS;
	public final NavigationHelper queueT;

	public RouteLoader(NavigationFragment controller,

					   MapDataDatabase ownerStyleSource,

					   MapServiceClient sourceKey) {

		this.mapController = controller;

		this.ownerStyleSource = ownerStyleSource;

		this.sourceKey = sourceKey;

		this.queueK = new NavigationHelper(11);

		this.queueL = new NavigationHelper(11);

		this.queueM = new NavigationHelper(11);

		this.queueN = new NavigationHelper(11);

		this.queueO = new NavigationHelper(11);

		this.queueP = new NavigationHelper(11);

		this.headers = new androidx.activity.m_2();

		this.headers.d = Collections.emptyMap();

		this.queueR = new NavigationHelper(11);

		this.queueS = new NavigationHelper(11);

		this.queueT = new NavigationHelper(11);

	}

	/**
	 * The data callbacks differ only in the scheduleLoad flags (pending, force, cached):
	 * onCachedData false/false/false, onUpdate true/false/false, onPartial true/false/true,
	 * onRegion false/true/false, onFeatures false/true/true.
	 */
	@Override

	public final void onCachedData(JSONObject data) { scheduleLoad(data, false, false, false); }

	@Override
	public final void onStart() {
		NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
		NavigationFragment controller = this.mapController;
		NavigationHub hub = controller.onArrivalListener;
		if (hub != null) hub.onSyncStarted();
	}

	@Override

	public final void onUpdate(JSONObject data) { scheduleLoad(data, true, false, false); }

	@Override

	public final void onPartial(JSONObject data) { scheduleLoad(data, true, false, true); }

	@Override

	public final void onRegion(JSONObject data) { scheduleLoad(data, false, true, false); }

	@Override

	public final void onFeatures(JSONObject data) { scheduleLoad(data, false, true, true); }

	/**
	 * Ignored once the fragment uses another database or client. Otherwise it records a
	 * ReleaseTask as the fragment's refreshTask, replaces the pending slot and tries to start a
	 * load at once.
	 */
	public final void scheduleLoad(JSONObject json, boolean pending, boolean force, boolean cached) {
        NavigationFragment controller = this.mapController;
        if (controller.mapDatabase != this.ownerStyleSource
                || controller.mapController != this.sourceKey) return;
        controller.refreshTask = new ReleaseTask(3, this);
        pendingJson = json; pendingCached = pending; pendingRefresh = force; pendingForce = cached; this.flush();
    }

	/**
	 * True only when the token matches the current mapStateVersion, both the map instance and
	 * MapLibreMap exist, and the fragment still uses this loader's database and client.
	 */
	public final boolean isCurrent(long token) {
		NavigationFragment controller = this.mapController;
		return token == controller.mapStateVersion.get() && controller.mapInstance != null
				&& controller.mapDatabase == ownerStyleSource && controller.mapController == sourceKey
				&& controller.mapLibreMap != null;
	}

	public final void flush() {
		// Nothing starts while a load is busy or no JSON is waiting; the pending data stays until
		// a later flush succeeds.
		if (!busy && this.pendingJson != null) {
			NavigationFragment controller = this.mapController;
			// Also waits while the fragment is paused, loading is suspended or no building layer
			// exists.
			if (!controller.paused && !controller.loadSuspended && controller.buildingLayer != null) {
				// A pending region load may start before the style is fully loaded
				boolean regionLoad = this.pendingForce && controller.headingHistory != null
						&& !controller.browsingMode;
				MapLibreMap map = controller.mapLibreMap;
				Style style;
				if (map == null) {
					style = null;
				} else {
					style = map.getStyle();
				}
				// An ordinary load needs a fully loaded style; a region load may go ahead with a
				// partial or null style, which is passed on as found.
				if (!regionLoad && (style == null || !style.isFullyLoaded())) {
					return;
				}
				busy = true;
				JSONObject json = this.pendingJson;
				boolean cached = this.pendingCached;
				boolean refresh = this.pendingRefresh;
				boolean force = this.pendingForce;
				// Only pendingJson and pendingForce are reset; pendingCached and pendingRefresh
				// keep their values until the next scheduleLoad overwrites them.
				this.pendingJson = null;
				this.pendingForce = false;
				// The version captured here travels with the task, so results that arrive after
				// onIdle or a token rejection are recognised as stale.
				long version = controller.mapStateVersion.get();
				CartographicLabelView labelView = controller.buildingLayer;
				RouteBand routeBand = controller.routeBand;
				BuildingOverlay renderState = controller.featureFactory;
				// The current viewport bounds are preferred; headingHistory, set by
				// onDataWithBounds, is the fallback.
				double[] visible = controller.viewportBounds;
				if (visible == null) {
					visible = controller.headingHistory;
				}
				// Arrays are ordered west, south, east, north, and LatLngBounds takes north, east,
				// south, west. For example, [100, 20, 110, 30] gives north 30, east 110, south 20,
				// west 100. A box with west greater than east, such as [170, -10, -170, 10], gives
				// null bounds.
				LatLngBounds latLngBounds = visible != null && !(visible[0] > visible[2])
						? new LatLngBounds(visible[3], visible[2], visible[1], visible[0])
						: null;
				MapLibreMap currentMap = controller.mapLibreMap;
				double zoom = currentMap == null ? controller.fallbackZoom : currentMap.getZoom();
				// optJSONObject yields null when the JSON has no categoryCatalog key.
				controller.applyCategoryCatalog(json.optJSONObject("categoryCatalog"), false);
				PoiStyleRegistry symbolCache = controller.buildingLayerRenderer;
				Executor executor = controller.loadExecutor;
				executor.execute(new AreaLoadTask(this, regionLoad, routeBand, json, cached, latLngBounds, zoom,
						renderState, ownerStyleSource, force, sourceKey, refresh, version, style, labelView,
						symbolCache));
			}
		}
	}

	/**
	 * Does nothing while the fragment is paused, the lifecycle throttle is active, or the style is
	 * missing or not fully loaded, so the consumers stay queued for a later call. callbackA runs
	 * first, and callbackB runs only once secondaryReady is set. Each is nulled before it runs, so
	 * a re-entrant call cannot run it twice.
	 */
	public final void notifyStyleReady() {
		NavigationFragment controller = this.mapController;
		if (!controller.paused && !controller.lifecycleHelper.active) {
			MapLibreMap map = controller.mapLibreMap;
			if (map != null) {
				Style style = map.getStyle();
				if (style != null && style.isFullyLoaded()) {
					StyleConsumer first = this.callbackA;
					if (first != null) {
						this.callbackA = null;
						first.accept(style);
					}
					if (secondaryReady) {
						StyleConsumer second = this.callbackB;
						if (second != null) {
							this.callbackB = null;
							second.accept(style);
						}
					}
				}
			}
		}
	}

	@Override
	public final void onDataWithBounds(JSONObject data, double[] bounds) {
		NavigationFragment controller = this.mapController;
		if (controller.mapDatabase != ownerStyleSource
				|| controller.mapController != sourceKey) {
			return;
		}
		controller.cameraFollowEnabled = true;
		// A load is requested only for non-null data while no service is bound, no navigation runs
		// and no collection page is open. Even then it needs either no browsing camera or a camera
		// target inside four-element bounds.
		boolean shouldRequest = false;
		if (data != null && !controller.isServiceBound && !controller.isNavigating
				&& controller.collectionPage == null) {
			CameraPosition current = controller.browsingCamera;
			if (current == null) {
				shouldRequest = true;
			} else {
				double[] range = bounds;
				if (range != null && range.length == 4) {
					LatLng center = current.target;
					double lng = center.getLongitude();
					double lat = center.getLatitude();
					// When west is at most east the box is a plain range. Otherwise it crosses the
					// antimeridian, and a longitude counts as inside if it is at least west or at
					// most east. With [170, -10, -170, 10], longitudes 175 and -175 are inside and
					// 0 is not.
					if (range[0] <= range[2]) {
						if (lng >= range[0] && lng <= range[2]
								&& lat >= range[1] && lat <= range[3]) {
							shouldRequest = true;
						}
					} else if ((lng >= range[0] || lng <= range[2])
							&& lat >= range[1] && lat <= range[3]) {
						shouldRequest = true;
					}
				}
			}
		}
		if (shouldRequest) {
			// The bounds become headingHistory, which flush uses as the fallback viewport and as a
			// condition for a region load. The camera moves only when no browsing camera exists,
			// and scheduleLoad sets both pendingRefresh and pendingForce.
			controller.headingHistory = bounds;
			controller.regionFocused = true;
			MapLibreMap target = controller.mapLibreMap;
			if (target != null && controller.browsingCamera == null) {
				target.setCameraPosition(controller.buildCameraPosition());
			}
			scheduleLoad(data, false, true, true);
			return;
		}

		MapLibreMap map = controller.mapLibreMap;
		if (map != null && map.getStyle() != null && map.getStyle().isFullyLoaded()) {
			controller.scheduleRedraw(false);
		}
	}

	@Override
    public final void onIdle() {
        NavigationFragment controller = this.mapController;
        if (controller.mapDatabase != ownerStyleSource
                || controller.mapController != sourceKey) return;
        // A waiting region load is dropped, while other pending data survives and can still be
        // flushed.
        if (pendingForce) {
            pendingJson = null;
            pendingForce = false;
        }
        callbackA = null; callbackB = null; secondaryReady = false;
        // Incrementing the version makes every task and callback holding an older token discard
        // itself.
        controller.mapStateVersion.incrementAndGet();
        controller.cameraAnimator.cancel();
        controller.stopNavigation();
        controller.boundsA = null;
        controller.updatePreviewState();
        if (controller.headingHistory != null && !controller.browsingMode) controller.scheduleRedraw(false);
    }

	@Override
	public final void onLoading(boolean ready) {
		NavigationFragment controller = this.mapController;
		if (controller.mapDatabase != ownerStyleSource
				|| controller.mapController != sourceKey) {
			return;
		}
		controller.isDetailVisible = ready;
		controller.refreshRoadLayers();
	}

	@Override

    public final void onError(ServiceException exc) {
        NavigationFragment controller = this.mapController;
        if (controller.mapDatabase != this.ownerStyleSource
                || controller.mapController != this.sourceKey) return;
        controller.followingUser = true;
        // A rejected token resets map state as onIdle does, and also cancels route and pending
        // work and turns alerts off; any other error only clears the cache label.
        if (exc.isTokenRejected()) {
            controller.cameraAnimator.cancel();
            this.pendingJson = null;
            controller.mapStateVersion.incrementAndGet();
            controller.stopNavigation();
            controller.boundsA = null;
            controller.updatePreviewState();
            controller.cancelRouteFuture();
            controller.cancelPending();
            controller.locationPermissionHelper = null;
            controller.alertsEnabled = false;
        } else {
            controller.cacheLabel = "";
            controller.updateCacheLabel();
        }
        // The offline error is shown for a rejected token, or when the catalog is not ready and
        // offline maps are disabled. Otherwise the status text is chosen from autoRecenter, then
        // HTTP 429, then connectivity.
        if (exc.isTokenRejected() || (!controller.catalogReady && !controller.mapConfig.isOfflineMapEnabled())) {
            String msg = exc.isTokenRejected() ? exc.getMessage()
                    : controller.localize("网络暂不可用，已缓存的路线仍可继续导航");
            controller.showOfflineError(msg, exc.isTokenRejected());
            if (exc.httpStatus == 429) {
                TextView txt = controller.connectingText;
                if (txt != null) {
                    txt.setText(controller.localize("地图请求暂时受限"));
                    controller.durationView.setText(controller.localize("正在等待服务恢复，将自动重试。点击查看详情"));
                }
            }
        } else {
            String statusText;
            if (controller.autoRecenter) {
                statusText = "离线地图";
            } else if (exc.httpStatus == 429) {
                statusText = "地图请求暂时受限，将自动重试";
            } else {
                ViewportLoader viewportLoader = controller.activeRouteSession;
                viewportLoader.checkMainThread();
                boolean isOnline = viewportLoader.currentNetworkState().connected;
                statusText = isOnline ? "地图尚未连接，请稍后重试" : "地图未加载，联网自动重试";
            }
            statusText = controller.localize(statusText);
            controller.showStatusMessage(statusText, !controller.autoRecenter);
        }
        NavigationHub hub = controller.onArrivalListener;
        String infoMsg = exc.isTokenRejected()
                ? exc.getMessage()
                : controller.localize("网络暂不可用，已缓存内容仍可使用");
        // The hub hears that navigation can continue when autoRecenter or alertsEnabled holds, or
        // the current route can be rebuilt offline. After a token rejection alertsEnabled was just
        // set false, so only autoRecenter or an offline route keep this true.
        boolean canContinue = true;
        if (!controller.autoRecenter && !controller.alertsEnabled) {
            ZallenoRoute route = controller.currentRoute;
            if (route == null || controller.buildOfflineRoute(route) == null) {
                canContinue = false;
            }
        }
        if (hub != null) hub.onSyncFailed(infoMsg, canContinue);
    }

}
