/*
 * A binder that holds the RoadRecordingService, letting a client that binds reach the service
 * object.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Binder;

public final class RecordingBinder extends Binder {
    public RecordingBinder(RoadRecordingService service) {
        this.service = service;
    }

    public final RoadRecordingService service;
}
