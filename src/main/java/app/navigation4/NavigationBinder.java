/*
 * Binder that lets bound clients reach the running navigation service object directly.
 */
package app.navigation4;

import android.os.Binder;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavigationBinder extends Binder {
    public NavigationBinder(NavigationForegroundService service) {
        this.service = service;
    }

    public final NavigationForegroundService service;
}
