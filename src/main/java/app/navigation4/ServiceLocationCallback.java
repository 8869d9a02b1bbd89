/*
 * Feeds live fixes into the navigation service, and nearby road lists into its navigator. Fixes
 * are ignored unless the service is navigating and not destroyed. An accepted fix becomes
 * startSample, updates the navigator and notifies observers. Unless pendingStart is set, it also
 * triggers onLocationUpdate and a road request answered by a new instance of this class.
 */
package app.navigation4;

import app.location.LocationFix;
import app.location.LocationListener2;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.List;

public final class ServiceLocationCallback implements LocationListener2, ResultCallback {
   public final NavigationForegroundService service;

   public ServiceLocationCallback(NavigationForegroundService service) {
      this.service = service;
   }

   public void onLocation(LocationFix fix) {
      NavigationForegroundService service = this.service;
      if (service.navigating && !service.destroyed) {
         // Code 1 ends navigation through fail. Other codes are reported only when they change,
         // since retryCount holds the last error code: codes 3, 3, 4 report only 3 and 4. A good
         // fix resets it to 0, so a later 3 is reported again.
         if (fix.errorCode == 1) {
            service.fail("LOCATION_PERMISSION", "定位权限已关闭，导航结束");
         } else {
            if (fix.errorCode != 0) {
               if (fix.errorCode != service.retryCount) {
                  service.onFailed("LOCATION_" + LocalRecordStore.fromErrorCode(fix.errorCode).target, fix.errorMessage);
               }

               service.retryCount = fix.errorCode;
               service.lastErrorMessage = fix.errorMessage;
               service.notifyObservers();
            } else {
               service.retryCount = 0;
               ZallenoLatLng position = new ZallenoLatLng(fix.latitude, fix.longitude);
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

               ZallenoLocationSample sample = new ZallenoLocationSample(position, fix.accuracy, speed, bearing, fix.timeMs, fix.speedAccuracy, fix.bearingAccuracy, fix.mock);
               service.checkMainThread();
               // A sample is dropped if it is stamped more than 5 s ahead of the wall clock or is
               // not newer than startSample, so a duplicate never reaches the navigator or
               // observers.
               if (service.navigating && sample.getLocation() != null && sample.getRecordedAtMillis() <= System.currentTimeMillis() + 5000L && (service.startSample == null || sample.getRecordedAtMillis() > service.startSample.getRecordedAtMillis())) {
                  service.startSample = sample;
                  if (!service.pendingStart) {
                     service.onLocationUpdate(sample, service.activeRoute);
                     NearbyRouteLoader loader = service.navigationLog;
                     if (loader != null) {
                        loader.requestRoutes(sample.getLocation(), new ServiceLocationCallback(service));
                     }
                  }

                  service.navigator.updateLocation(sample);
                  service.notifyObservers();
               }
            }

         }
      }
   }

   public void onResult(Object result, ServiceException error) {
      List roads = (List)result;
      NavigationForegroundService service = this.service;
      // Roads that arrive after navigation stopped, or with an error, are discarded silently.
      if (service.navigating && error == null) {
         service.navigator.setRoads(roads);
      }

   }
}
