/*
 * Refreshes a route-cache dialog with the latest cache state and tile-download progress, then
 * rewires its positive button. When the fragment has moved on, it dismisses the dialog instead.
 * All fixed text goes through the fragment's localize, while error text and counts are added as
 * they are.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import app.navigation.NavigationHelper;
import app.navigation4.RouteCacheEntry;

import cn.zalleno.mapsdk.api.ZallenoRoute;

public final class RouteDialogUpdater implements Runnable {
    public final String error;
    public final RouteCacheEntry result;
    public final ZallenoRoute route;
    public final int downloadedTiles;
    public final NavigationFragment mapFragment;
    public final String offlineId;
    public final int totalTiles;
    public final AlertDialog dialog;

    public RouteDialogUpdater(NavigationFragment navigationFragment, ZallenoRoute zallenoRoute, AlertDialog alertDialog, RouteCacheEntry routeCacheEntry, String error, int totalTiles, int downloadedTiles, String offlineId) {
        this.mapFragment = navigationFragment;
        this.route = zallenoRoute;
        this.dialog = alertDialog;
        this.result = routeCacheEntry;
        this.error = error;
        this.totalTiles = totalTiles;
        this.downloadedTiles = downloadedTiles;
        this.offlineId = offlineId;
    }

    @Override
    public final void run() {
        NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
        // The update is stale if the fragment is detached, has lost its container, or now holds a
        // different route. In that case the dialog is dismissed so it cannot act on an old route.
        if (!this.mapFragment.isAdded() || this.mapFragment.containerLayout == null || this.mapFragment.currentRoute != this.route) {
            this.dialog.dismiss();
            return;
        }
        // A dialog that is no longer showing is left alone rather than updated.
        if (!this.dialog.isShowing()) {
            return;
        }
        // Complete needs a cache entry, no error and every tile downloaded. The totalTiles > 0
        // test stops zero of zero from counting, so 40 of 40 is complete while 37 of 40 or 0 of 0
        // is not.
        boolean complete = this.result != null && this.error == null && this.totalTiles > 0 && this.downloadedTiles == this.totalTiles;
        String message;
        if (this.result == null) {
            message = this.mapFragment.localize("\u5bfc\u822a\u8def\u7ebf\uff1a\u5c1a\u672a\u7f13\u5b58\u6216\u5df2\u8fc7\u671f\uff0c\u8bf7\u8054\u7f51\u91cd\u65b0\u89c4\u5212\u3002");
        } else {
            message = this.mapFragment.localize("\u5bfc\u822a\u8def\u7ebf\uff1a\u5df2\u7f13\u5b58\uff0c\u65ad\u7f51\u540e\u53ef\u6cbf\u539f\u8def\u7ebf\u5bfc\u822a\u548c\u64ad\u62a5\u3002\n\u6cbf\u7ebf\u5730\u56fe\uff1a");
            // With an entry, an error shows the error text in parentheses and completion shows
            // downloaded/total. Otherwise the message gives downloaded/total and the remaining
            // count, for example 40 - 37 = 3 for 37 of 40.
            message = this.error != null ? message + this.mapFragment.localize("\u68c0\u67e5\u5931\u8d25\uff08") + this.error + "\uff09" : (complete ? message + this.mapFragment.localize("\u4e0b\u8f7d\u5b8c\u6210\uff08") + this.downloadedTiles + "/" + this.totalTiles + "\uff09" : message + this.mapFragment.localize("\u5df2\u4e0b\u8f7d ") + this.downloadedTiles + "/" + this.totalTiles + this.mapFragment.localize("\uff0c\u8fd8\u7f3a ") + (this.totalTiles - this.downloadedTiles) + this.mapFragment.localize(" \u4e2a\u533a\u57df\u3002\u7f3a\u5931\u533a\u57df\u53ef\u80fd\u65e0\u6cd5\u663e\u793a\u9053\u8def\u3001\u5efa\u7b51\u548c\u5730\u70b9\u3002"));
        }
        message = message + this.mapFragment.localize("\n\u79bb\u7ebf\u91cd\u7b97\u8def\u7f51\uff1a") + this.offlineId + this.mapFragment.localize("\n\n\u5b9e\u65f6\u8def\u51b5\u548c\u5730\u5740\u641c\u7d22\u4ecd\u9700\u8054\u7f51\u3002");
        this.dialog.setMessage(message);
        Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(true);
        // The label follows the same three states, with an extra split on the fragment's
        // downloadPaused flag when the download is incomplete. The button is re-enabled and gets a
        // new click listener that receives the complete flag.
        String positive = this.result == null ? "\u8054\u7f51\u91cd\u65b0\u89c4\u5212" : (complete ? "\u5f00\u59cb\u5bfc\u822a" : (this.mapFragment.downloadPaused ? "\u7ee7\u7eed\u540e\u53f0\u4e0b\u8f7d" : "\u8865\u9f50\u6cbf\u7ebf\u5730\u56fe"));
        button.setText(this.mapFragment.localize(positive));
        button.setOnClickListener(new RouteDialogClickListener(this.mapFragment, this.dialog, this.route, this.result, complete));
    }
}
