/*
 * Owns a NavigationClient, a bound navigation service and the service configuration. The
 * constructor reads the service URL and dataset id from manifest metadata, with defaults. It
 * reuses the default configuration when apiKey is null, and otherwise builds its own, which
 * close() later closes. bindService() binds the service and then starts client initialization.
 * close() tears down the client, the configuration, the service observer and the binding, in that
 * order. Both require the main thread and an open controller.
 */
package app.navigation4;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;
import app.navigation2.NavServiceConnection;
import app.navigation2.ServiceListener;
import app.navigation3.MapEvent;
import app.route.NavigationHub;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavigationController implements AutoCloseable {
   public final NavigationClient client;
   public final Context appContext;
   public final ServiceListener serviceListener;
   public final NavServiceConnection serviceConnection;
   public final String serviceUrl;
   public final String datasetId;
   public final MapServiceClient datasetConfig;
   public final String datasetName;
   public ServiceNavigationListener listener;
   public String destinationLabel;
   public NavigationForegroundService service;
   public boolean bound;
   public boolean closed;
   public MapEvent guidance;
   public ZallenoLatLng destination;
   public ZallenoLocationSample lastSample;

   public NavigationController(Context context, String apiKey) {
      this.listener = new NavigationHub(28);
      this.destinationLabel = "目的地";
      this.serviceListener = new ServiceListener(2, this);
      this.serviceConnection = new NavServiceConnection(3, this);
      this.appContext = context.getApplicationContext();
      this.serviceUrl = BaseSingleton.getMetaDataString(context, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
      this.datasetId = BaseSingleton.getMetaDataString(context, "cn.zalleno.maps.DATASET_ID", "town");
      // With no key, the shared default configuration is used and datasetConfig stays null, so
      // close() leaves it open.
      if (apiKey == null) {
         BaseSingleton.getDefaultClient(context);
         this.datasetConfig = null;
         MapServiceClient defaultConfig = BaseSingleton.getDefaultClient(context);
         this.datasetName = defaultConfig.language;
         this.client = new NavigationClient(this.appContext, defaultConfig, null);
      } else {
         MapServiceClient config = new MapServiceClient(this.serviceUrl, this.datasetId, BaseSingleton.createTokenProvider(context, this.serviceUrl, this.datasetId), apiKey);
         this.datasetConfig = config;
         this.datasetName = config.language;
         this.client = new NavigationClient(this.appContext, config, null);
      }

   }

   public final void close() {
      if (!this.closed) {
         // checkActive runs before closed is set, so a second close returns quietly but a first
         // close off the main thread throws.
         this.checkActive();
         this.closed = true;
         this.client.close();
         if (this.datasetConfig != null) {
            this.datasetConfig.close();
         }

         if (this.service != null) {
            this.service.removeObserver(this.serviceListener);
         }

         // unbindService runs only if bindService had returned true.
         if (this.bound) {
            this.appContext.unbindService(this.serviceConnection);
         }

         this.bound = false;
         this.service = null;
         this.listener = new NavigationHub(29);
      }
   }

   public final void checkActive() {
      if (this.closed || Looper.myLooper() != Looper.getMainLooper()) {
         throw new IllegalStateException("Use active controller on main thread");
      }
   }

   public final void bindService() {
      this.checkActive();
      // When already bound, binding is skipped and only initialize() runs again, which throws if
      // navigation is active.
      if (!this.bound) {
         this.bound = this.appContext.bindService(new Intent(this.appContext, NavigationForegroundService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
         // A failed bind reports SERVICE_UNAVAILABLE and starts no initialization.
         if (!this.bound) {
            this.listener.onError2("SERVICE_UNAVAILABLE", "Cannot bind navigation service");
            return;
         }
      }

      this.client.initialize();
   }
}
