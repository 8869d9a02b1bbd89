/*
 * Callbacks from NavigationClient: onReady after initialization, each forwarded location fix, and
 * errors given as a code plus a message.
 */
package app.navigation4;

import app.location.LocationFix;
import app.navigation3.NavigationListener;

public interface NavigationListener2 extends NavigationListener {
   void onReady(String destinationName);

   void onLocation(LocationFix location);

   void onError2(String code, String message);
}
