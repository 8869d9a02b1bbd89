/*
 * Adds service-attachment and navigation-end callbacks to the client listener.
 */
package app.navigation4;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public interface ServiceNavigationListener extends NavigationListener2 {
   void onServiceAttached(NavigationForegroundService service);

   void onNavigationEnded();
}
