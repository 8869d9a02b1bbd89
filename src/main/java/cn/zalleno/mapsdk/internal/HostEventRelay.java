/*
 * Passes two host callbacks on to the collection page. Location fixes become location samples, and
 * text callbacks select a category and refresh the controls.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import app.location.LocationFix;
import app.location.LocationListener2;

public final class HostEventRelay implements LocationListener2, TextCallback {
    public final CollectionPageView owner;

    public HostEventRelay(CollectionPageView owner) {
        this.owner = owner;
    }

    @Override
    public void onLocation(LocationFix fix) {
        CollectionPageView owner = this.owner;
        // Fixes with a nonzero errorCode are dropped without any notice.
        if (fix.errorCode == 0) {
            ZallenoLatLng position = new ZallenoLatLng(fix.latitude, fix.longitude);
            // Missing speed or bearing is passed as NaN, so a real value of zero is not confused
            // with an absent one.
            float speed = fix.hasSpeed ? fix.speed : Float.NaN;
            float bearing = fix.hasBearing ? fix.bearing : Float.NaN;
            owner.onLocationUpdate(new ZallenoLocationSample(position, fix.accuracy, speed, bearing, fix.timeMs,
                    fix.speedAccuracy, fix.bearingAccuracy, fix.mock));
        }
    }

    @Override
    public void onText(String text) {
        CollectionPageView owner = this.owner;
        // Once the page is destroyed, text callbacks are ignored and no view is touched.
        if (!owner.destroyed) {
            int index = owner.categoryValues.indexOf(text);
            owner.categorySpinner.setSelection(index);
            owner.lastCategory = text;
            owner.updateControls();
            owner.scheduleRedraw();
        }
    }
}
