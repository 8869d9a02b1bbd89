/*
 * Turns location fixes and asynchronous results into NavigationClient state, with mode choosing
 * the branch. A mode-0 instance, registered by the NavigationClient constructor, filters each fix,
 * converts it, stores it as lastLocation, requests nearby roads once ready, and feeds a sample to
 * the navigator. A mode-1 instance takes the initialization result, installs the route provider
 * and sets ready. Any other mode treats the result as a road list for navigator matching.
 */
package app.navigation4;

import app.input.CallbackDispatcher;
import app.location.LocationFix;
import app.location.LocationListener2;
import app.maps.core.GeoPoint;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.util.List;

public final class ClientCallback implements LocationListener2, ResultCallback {
   /** 接口回调的处理分支：0-定位、1-初始化结果、2-路网匹配结果。 */
   public final int mode;
   /** 外层的 NavigationClient 实例。 */
   public final NavigationClient owner;

   public ClientCallback(NavigationClient owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   /** 处理定位回调：校验状态，如果定位合法且较新就交给 Navigator 更新位置，最后把定位转发给上层监听回调。 */
   @Override
   public void onLocation(LocationFix fix) {
      NavigationClient client = this.owner;
      // Fixes are ignored after close and during simulated navigation (mode 2), where
      // SimulationTicker supplies positions instead.
      if (!client.closed && client.navigationMode != 2) {
         if (fix.errorCode != 0) {
            // Only error code 1 stops navigation and reports LOCATION_PERMISSION. Other nonzero
            // codes skip the update but still reach the listener below.
            if (fix.errorCode == 1) {
               client.navigator.stopNavigation();
               client.listener.onError2("LOCATION_PERMISSION", fix.errorMessage);
            }
         } else if (fix.timeMs <= System.currentTimeMillis() + 5000L && (client.lastLocation == null || fix.timeMs > client.lastLocation.timeMs)) {
            // A fix is accepted only if it is at most 5 s ahead of the wall clock and strictly
            // newer than lastLocation. A repeated timeMs therefore never moves the navigator, but
            // it is still forwarded to the listener.
            ZallenoLatLng position;
            try {
               GeoPoint point = client.converter.toGeoPoint(fix.latitude, fix.longitude);
               position = new ZallenoLatLng(point.latitude, point.longitude);
            } catch (IllegalArgumentException e) {
               // A coordinate the converter rejects returns early, so that fix never reaches
               // lastLocation or the listener's onLocation.
               client.listener.onError2("INVALID_COORDINATE", e.getMessage());
               return;
            }

            client.lastLocation = fix;
            if (client.ready) {
               // After onReady, each accepted fix starts a nearby-road request whose mode-2
               // callback hands the roads to navigator.setRoads.
               client.offlineCalculator.requestRoutes(position, new ClientCallback(client, 2));
            }

            float speed;
            if (fix.hasSpeed) {
               speed = fix.speed;
            } else {
               speed = Float.NaN;
            }

            float bearing;
            if (fix.hasBearing) {
               bearing = fix.bearing;
            } else {
               bearing = Float.NaN;
            }

            ZallenoLocationSample sample = new ZallenoLocationSample(position, fix.accuracy, speed, bearing, fix.timeMs, fix.speedAccuracy, fix.bearingAccuracy);
            client.navigator.updateLocation(sample);
         }

         // Checked again because the navigator and error callbacks above may have closed the
         // client.
         if (!client.closed) {
            client.listener.onLocation(fix);
         }

      }
   }

   /** 处理异步回调：初始化结果到达后设置路线提供者并通知 onReady；路网数据加载完成后把结果交给导航器做匹配。 */
   @Override
   public void onResult(Object result, ServiceException error) {
      switch(this.mode) {
      case 1:
         RouteRequest request = (RouteRequest)result;
         NavigationClient client = this.owner;
         if (client.closed) {
            return;
         }

         if (error != null) {
            client.listener.onError2(error.errorCode, error.getMessage());
         } else {
            LocalRecordStore store = new LocalRecordStore(request.config);
            CallbackDispatcher provider = new CallbackDispatcher(15, store);
            client.navigator.setRouteProvider(provider);
            // Set only after the provider is installed; calculateRoute and setNavigationMode
            // depend on it.
            client.ready = true;
            client.destinationName = request.destinationName;
            client.listener.onReady(request.destinationName);
         }
         break;
      default:
         List roads = (List)result;
         NavigationClient current = this.owner;
         // Roads are dropped without any report if the client closed meanwhile or the load failed.
         if (!current.closed && error == null) {
            current.navigator.setRoads(roads);
            return;
         }
         break;
      }

   }
}
