/*
 * Turns rotation-vector sensor events into yaw, pitch and roll in degrees for the owner's
 * HeadingFilter. Each event goes through a rotation matrix and SensorManager.getOrientation, which
 * yields azimuth, pitch and roll in radians. Only fresh readings are used. The filter is updated
 * under its own lock, and only while this listener is still the owner's registered one, so a
 * replaced listener cannot overwrite newer orientation.
 */
package app.location;

import app.offline.FillLayer2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public final class OrientationListener implements SensorEventListener {

    /**
     * Reused scratch buffers: a 3×3 row-major matrix and azimuth/pitch/roll in radians.
     */
    public final float[] rotationMatrix;

    public final float[] orientation;

    public final FillLayer2 owner;

    public OrientationListener(FillLayer2 owner) {
        this.owner = owner;
        rotationMatrix = new float[9];
        orientation = new float[3];
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        // Event timestamps are nanoseconds on the elapsedRealtimeNanos clock, so the age is in
        // nanoseconds.
        long age = SystemClock.elapsedRealtimeNanos() - sensorEvent.timestamp;
        // Only readings from the last 250 ms that are not stamped in the future
        if (age >= 0L && age <= 250000000L) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            HeadingFilter filter = (HeadingFilter) owner.headingState;
            synchronized (filter) {
                // Late events from a listener that has been swapped out are dropped here.
                if (owner.sensorListener == this) {
                    ((HeadingFilter) owner.headingState).setOrientation(Math.toDegrees(orientation[0]), Math.toDegrees(orientation[1]), Math.toDegrees(orientation[2]), SystemClock.elapsedRealtime());
                }
            }
        }
    }
}
