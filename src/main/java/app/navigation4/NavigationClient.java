/*
 * Runs navigation on the main thread, driven either by live location or by a simulated drive. The
 * constructor wires a LocationClient whose fixes pass through a mode-0 ClientCallback into the
 * navigator. initialize() starts an asynchronous request whose mode-1 callback sets ready. Once
 * ready, and with a fresh fix, calculateRoute() asks the navigator for a route.
 * setNavigationMode() then starts live tracking, or a simulation in which SimulationTicker
 * repeatedly calls moveAlongRoute(). Public operations go through checkState(), and routeVersion
 * plus handler cleanup stop stale ticks after a new simulation or close().
 */
package app.navigation4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.compat2.MapUtils;
import app.input.CallbackDispatcher;
import app.location.LocationClient;
import app.location.LocationFix;
import app.location.LocationRequest;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.maps.core.MapServiceClient;
import app.navigation.NavigationHelper;
import app.navigation2.RouteMath;
import app.navigation3.Navigator;
import app.route.NavigationHub;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.util.List;

/**
 * 导航客户端。
 *
 * 这个类把定位（LocationClient）、导航数据请求和 Navigator（导航状态层）串联起来，
 * 支持实时定位和模拟导航两种模式。
 */
public final class NavigationClient implements AutoCloseable {
   /** 主线程定时任务调度，用于模拟导航的 tick 循环。 */
   public final Handler handler;
   /** 导航状态层：负责路线、位置更新和导航的启停。 */
   public final Navigator navigator;
   /** 初始化时用来异步请求导航数据。 */
   public final RouteCalculator calculator;
   /** 根据当前位置加载附近路网数据，结果交给 Navigator 做路网匹配。 */
   public final NearbyRouteLoader offlineCalculator;
   /** LocationClient：提供实时定位数据的来源。 */
   public final LocationClient locationProvider;
   /** 坐标转换器（从 config 中提取）。 */
   public final LocalRecordStore converter;
   /** 初始化结果是否已就绪。 */
   public boolean ready;
   /** 客户端是否已被关闭。 */
   public boolean closed;
   /** 最后一次有效的定位结果，用于时间戳去重和新鲜度校验。 */
   public LocationFix lastLocation;
   /** 当前导航的目的地名称，随 onReady 回调传出。 */
   public String destinationName;
   /**
    * 模拟导航的版本号：每次开始模拟或关闭客户端时递增。
    * SimulationTicker 每次执行前会检查此版本号，过期的任务不再推进。
    */
   public long routeVersion;
   /** 当前导航模式：1（实时定位模式）或 2（模拟导航模式）。 */
   public int navigationMode;
   /** 模拟导航时的移动速度，单位为公里/小时，默认 40km/h。 */
   public int speedKmh;
   /** 事件监听器。 */
   public NavigationListener2 listener;

   /**
    * Starts in live mode with a simulation speed of 40 km/h. The location client is configured
    * here, but start() is called only from useLiveLocation().
    */
   public NavigationClient(Context context, MapServiceClient config, NavigationHelper helper) {
      this.handler = new Handler(Looper.getMainLooper());
      this.navigationMode = 1;
      this.speedKmh = 40;
      this.listener = new NavigationHub(26);
      this.converter = config.coordinates;                           // 从 config 中提取坐标转换器
      this.navigator = new Navigator(context);
      Navigator.assertMainThread();
      this.navigator.navEngine.setLanguage(config.language);           // 将语言配置传递给导航引擎
      this.calculator = new RouteCalculator(config);
      this.offlineCalculator = new NearbyRouteLoader(config);
      LocationClient locationClient;
      if (helper == null) {
         locationClient = new LocationClient(context);
      } else {
         locationClient = new LocationClient(helper);
      }

      this.locationProvider = locationClient;
      LocationRequest request = new LocationRequest();
      // Fixes are requested at a 1000 ms interval with a 10000 ms timeout.
      request.setInterval(1000L);
      request.setTimeout(10000L);
      locationClient.setOptions(request);
      locationClient.setCallback(new ClientCallback(this, 0));    // mode=0: 定位回调
      LocalRecordStore eventListener = new LocalRecordStore(24, this);
      this.navigator.ensureActive();
      this.navigator.listener = eventListener;      // 监听导航事件
   }

   /**
    * 初始化客户端。
    *
    * 停止当前导航并把 ready 置为 false，然后异步请求导航数据，
    * 结果通过 ClientCallback(mode=1) 回报。
    */
   public final void initialize() {
      this.checkState();
      this.navigator.ensureActive();
      // After a previous onReady, calling again is allowed: ready stays false until the new result
      // arrives, so calculateRoute throws in between.
      if (this.navigator.navigating) {
         throw new IllegalStateException("Stop navigation before initializing");
      } else {
         // 停止导航器上可能正在运行的旧任务
         this.navigator.stopNavigation();
         // 先令 ready 为 false，在异步请求完成之前，禁止计算路线
         this.ready = false;
         ClientCallback callback = new ClientCallback(this, 1);
         RouteCalculator calculator = this.calculator;

         calculator.execute(new CallbackDispatcher(14, calculator), callback);
      }
   }

   /**
    * 使用实时定位。
    *
    * 正在模拟导航时抛出异常；否则切换到实时定位模式，并在定位未启动时启动定位。
    */
   public final void useLiveLocation() {
      this.checkState();
      this.navigator.ensureActive();
      // Throws only while a simulation is running. During live navigation it just reasserts mode 1
      // and leaves an active provider alone.
      if (!this.navigator.navigating || this.navigationMode != 2) {
         this.navigationMode = 1;
         if (!this.locationProvider.active) {
            this.locationProvider.start();
         }

      } else {
         throw new IllegalStateException("Stop simulation before live location");
      }
   }

   /**
    * 设置导航模式并开始导航：1 为实时定位模式，2 为模拟导航模式。
    * 导航进行中只能以当前模式调用，此时直接返回。
    */
   public final void setNavigationMode(int mode) {
      this.checkState();
      if (mode != 1 && mode != 2) {
         throw new IllegalArgumentException("Unknown navigation mode");
      }
      Navigator navigator = this.navigator;
      navigator.ensureActive();
      // Repeating the call with the running mode is a no-op; a different mode throws.
      if (navigator.navigating) {
         if (this.navigationMode != mode) {
            throw new IllegalStateException("Stop before changing navigation mode");
         }
         return;
      }
      // Needs both ready and a route from calculateRoute(); if either is missing, control falls
      // through to the exception at the end.
      if (this.ready) {
         navigator.ensureActive();
         if (navigator.route != null) {
            this.navigationMode = mode;
            if (mode == 1) {
               this.checkState();
               navigator.ensureActive();
               if (!navigator.navigating) {
                  if (!this.ready) {
                     throw new IllegalStateException("Navigation data not ready");
                  }
                  // A live start needs a fix no older than 10 s with accuracy of at most 50 m, and
                  // it turns location on before the navigator starts.
                  this.requireFreshLocation();
                  this.useLiveLocation();
                  navigator.startNavigation(true);
               }
               return;
            }

            // Simulation stops real fixes and bumps routeVersion, so a ticker left from an earlier
            // simulation exits on its next run.
            this.locationProvider.stop();
            long version = ++this.routeVersion;
            navigator.ensureActive();
            List geometry = navigator.route.getGeometry();
            if (geometry.size() < 2) {
               throw new IllegalStateException("Route geometry missing");
            }

            // distances[i] holds the metres from the first vertex to vertex i, so distances[0] is
            // 0 and the last entry is the route length. Example: two points 0.001° of latitude
            // apart on one meridian give haversine ≈7.6e-11 and asin(sqrt) ≈8.73e-6 rad, which
            // times 12742000 is ≈111 m.
            double[] distances = new double[geometry.size()];

            // 用半正矢公式计算每个折点的累计距离（米），12742000 为地球直径
            for(int index = 1; index < geometry.size(); ++index) {
               double previousDistance = distances[index - 1];
               ZallenoLatLng from = (ZallenoLatLng)geometry.get(index - 1);
               ZallenoLatLng to = (ZallenoLatLng)geometry.get(index);
               double deltaLat = Math.toRadians(to.getLatitude() - from.getLatitude());
               double deltaLon = Math.toRadians(to.getLongitude() - from.getLongitude());
               double haversine = Math.sin(deltaLat / 2.0D) * Math.sin(deltaLat / 2.0D) + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude())) * Math.sin(deltaLon / 2.0D) * Math.sin(deltaLon / 2.0D);
               // Math.min clamps rounding just above 1, so asin never yields NaN.
               distances[index] = previousDistance + 12742000.0D * Math.asin(Math.sqrt(Math.min(1.0D, haversine)));
            }

            // elapsedRealtime is monotonic, so wall-clock changes cannot speed up or rewind the
            // simulation.
            long startTime = SystemClock.elapsedRealtime();
            // The route start is fed to the navigator before navigation starts and before the
            // first tick is posted.
            this.moveAlongRoute(geometry, distances, 0.0D);
            navigator.startNavigation(true);
            this.handler.post(new SimulationTicker(this, version, startTime, geometry, distances));
            return;
         }
      }
      throw new IllegalStateException("Calculate route before starting");
   }

   /** 关闭客户端，释放所有资源。 */
   public final void close() {
      // A repeated close is a no-op. The first close still needs the main thread, because
      // checkState runs before closed is set.
      if (!this.closed) {
         this.checkState();
         // The version bump stops a ticker that is already running, and removing callbacks drops
         // the ones already posted.
         ++this.routeVersion;
         this.handler.removeCallbacksAndMessages((Object)null);
         this.closed = true;
         this.offlineCalculator.close();
         this.calculator.destroy();
         this.locationProvider.destroy();
         this.navigator.close();
         this.listener = new NavigationHub(27);
         this.lastLocation = null;
      }
   }

   /** 从最新定位计算到目的地的路线；需要初始化已就绪，且定位足够新、足够精确。 */
   public final void calculateRoute(ZallenoLatLng destination) {
      this.checkState();
      if (!this.ready) {
         throw new IllegalStateException("Wait for onReady before calculating");
      }
      this.requireFreshLocation();
      LocationFix location = this.lastLocation;
      // requireFreshLocation guarantees lastLocation is non-null here, and the origin goes through
      // the same converter as live fixes.
      GeoPoint point = this.converter.toGeoPoint(location.latitude, location.longitude);
      ZallenoLatLng origin = new ZallenoLatLng(point.latitude, point.longitude);
      // A fix without speed or bearing, or one moving at e.g. 1.0 m/s, passes a null bearing.
      LocationFix latest = this.lastLocation;
      // 速度不低于 1.2 m/s 时才把方向角作为起点方向
      Float bearing = latest.hasBearing && latest.hasSpeed && latest.speed >= 1.2F ? Float.valueOf(latest.bearing) : null;
      this.navigator.setDestination(origin, destination, bearing);
   }

   /**
    * Guards every public operation; the wrong-thread error is reported ahead of the closed error.
    */
   public final void checkState() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         throw new IllegalStateException("Call on main thread");
      } else if (this.closed) {
         throw new IllegalStateException("Navigation client closed");
      }
   }

   /** 校验定位新鲜度：10 秒内必须有定位，并且精度不超过 50 米。 */
   public final void requireFreshLocation() {
      // Example: a fix 12 s old, or one 5 s old with 60 m accuracy, throws.
      if (this.lastLocation == null || System.currentTimeMillis() - this.lastLocation.timeMs > 10000L || this.lastLocation.accuracy > 50.0F) {
         throw new IllegalStateException("A fresh location with accuracy within 50 metres is required");
      }
   }

   /**
    * 沿着路线推进到指定的累计距离。
    *
    * 1. 找到累计距离所在的路段，在两个折点之间做插值，算出当前位置和方向角。
    * 2. 把结果包装成一个 LocationFix 对象（就像真实定位出来的一样）。
    * 3. 把位置交给 Navigator 更新，并把 LocationFix 转发给监听器。
    *
    * 调用者：setNavigationMode() 开始模拟时，以及 SimulationTicker.run() 每次定时器触发时。
    */
   public final void moveAlongRoute(List route, double[] distances, double traveled) {

      // The loop stops at the first vertex whose cumulative distance reaches traveled, capped at
      // the last index. Example: distances {0,100,250} and traveled 180 give segment 2 and
      // fraction (180−100)/150 ≈0.53. Traveled 0 gives segment 1 and fraction 0.
      int segment;
      // 线性搜索：找到 traveled 所在路段的终点下标
      for(segment = 1; segment < distances.length - 1 && distances[segment] < traveled; ++segment) {
      }

      ZallenoLatLng start = (ZallenoLatLng)route.get(segment - 1);  // 起点
      ZallenoLatLng end = (ZallenoLatLng)route.get(segment);       // 终点
      // A zero-length segment from duplicate vertices takes fraction 1 instead of dividing by
      // zero.
      double fraction;                                          // 在本路段上的进度比例
      // 根据累计距离 traveled 在本路段中的位置，计算一个 0～1 之间的"进度比例"
      if (distances[segment] == distances[segment - 1]) {
         fraction = 1.0D;   // 两个点距离为 0，不插值
      } else {
         fraction = (traveled - distances[segment - 1]) / (distances[segment] - distances[segment - 1]);
      }

      // 用进度比例 fraction 在起点和终点之间插值经纬度，经度差先归一到 [-180, 180)。

      double deltaLon = ((end.getLongitude() - start.getLongitude() + 540.0D) % 360.0D) - 180.0D;
      double startLatitude = start.getLatitude();
      double latitude = RouteMath.latitudeScaledOffset(start, end.getLatitude(), fraction, startLatitude);
      // Adding 540 keeps the % operand positive. From 179° to −179°, deltaLon is
      // (−358+540)%360−180 = 2°, so the short way across the antimeridian is taken. Halfway along,
      // the longitude is (1+179+540)%360−180 = −180.
      double longitude = ((deltaLon * fraction + start.getLongitude() + 540.0D) % 360.0D) - 180.0D;
      ZallenoLatLng position = new ZallenoLatLng(latitude, longitude);

      double bearing;
      // 方向角计算
      bearing = Math.sin(Math.toRadians(deltaLon)) * Math.cos(Math.toRadians(end.getLatitude()));
      // This is the initial great-circle bearing of the whole segment, so it stays constant along
      // one segment.
      double denominator = Math.cos(Math.toRadians(start.getLatitude())) * Math.sin(Math.toRadians(end.getLatitude())) - Math.sin(Math.toRadians(start.getLatitude())) * Math.cos(Math.toRadians(end.getLatitude())) * Math.cos(Math.toRadians(deltaLon));
      bearing = (Math.toDegrees(Math.atan2(bearing, denominator)) + 360.0D) % 360.0D;

      GeoPoint fixPoint;
      // The navigator sample keeps route coordinates, while the forwarded fix is expressed in
      // WGS84, mirroring live fixes, which are raw input to the converter.
      if (this.converter.target == GeoCoordSystem.WGS84) {
         fixPoint = MapUtils.newWgs84Point(position.getLatitude(), position.getLongitude());
      } else {
         fixPoint = MapUtils.gcjToWgs84(position.getLatitude(), position.getLongitude());
      }

      // Accuracy is fixed at 3 m and speed is speedKmh/3.6 m/s; for example, 40 km/h gives about
      // 11.1 m/s.
      LocationFix fix = new LocationFix(fixPoint.latitude, fixPoint.longitude, 3.0F, Float.valueOf((float)this.speedKmh / 3.6F), Float.valueOf((float)bearing), System.currentTimeMillis());
      this.navigator.updateLocation(new ZallenoLocationSample(position, 3.0F, (float)this.speedKmh / 3.6F, (float)bearing, fix.timeMs));
      this.listener.onLocation(fix);
   }
}
