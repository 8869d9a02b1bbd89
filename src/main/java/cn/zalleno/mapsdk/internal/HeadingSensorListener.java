/*
 * Turns rotation-vector sensor events into a heading in degrees within [0, 360) and passes each
 * result, or NaN when no usable heading exists, to headingConsumer. TYPE_GAME_ROTATION_VECTOR
 * events only record the gyroscope heading and the time of its last turn in compassFilter. Every
 * other event type is treated as magnetometer-based. Such an event's heading is held by
 * compassFilter while the gyroscope shows no turning, then orientationFilter delays large jumps,
 * smooths the heading and ignores changes under two degrees. Both filters are cleared on
 * unreliable accuracy, display rotation changes, a near-vertical screen and stop().
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import java.util.function.DoubleConsumer;

public final class HeadingSensorListener implements SensorEventListener {
    public final SensorManager sensorManager;
    public final WindowManager windowManager;
    public final DoubleConsumer headingConsumer;
    public final CompassFilter compassFilter = new CompassFilter();
    public final GyroFilterState orientationFilter = new GyroFilterState();
    /**
     * These three arrays are reused on every event as outputs of the SensorManager helpers.
     */
    public final float[] rotationMatrix = new float[9];
    public final float[] remappedMatrix = new float[9];
    public final float[] orientationAngles = new float[3];
    /**
     * Last published heading; getHeading() hides it once it is more than 2000 ms old.
     */
    public double heading = Double.NaN;
    /**
     * Degrees added to the azimuth before filtering; at 0 the heading stays relative to magnetic
     * north.
     */
    public double declination;
    public boolean active;
    /**
     * -1 matches no Surface rotation, so the first event always counts as a rotation change and
     * clears both filters.
     */
    public int lastRotation = -1;
    public long lastUpdateTime;
    /**
     * Starts at 0, so after 30 s of uptime a first magnetometer event of low accuracy publishes
     * NaN until one of medium or high accuracy arrives.
     */
    public long lastAccurateTime;

    /**
     * Double fields default to 0.0, which would read as a valid north heading, so the filter
     * headings start as NaN; getSystemService may return null, which stop() and onSensorChanged
     * check.
     */
    public HeadingSensorListener(Context context, DoubleConsumer headingConsumer) {
        orientationFilter.filteredHeading = Double.NaN;
        orientationFilter.smoothedHeading = Double.NaN;
        orientationFilter.candidateHeading = Double.NaN;
        compassFilter.gyroHeading = Double.NaN;
        compassFilter.compassHeading = Double.NaN;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.headingConsumer = headingConsumer;
    }

    /**
     * Example: the last magnetometer update was at 10000 ms, so a call at 12001 ms returns NaN
     * even while active.
     */
    public double getHeading() {
        return active && SystemClock.elapsedRealtime() - lastUpdateTime <= 2000L ?
                heading : Double.NaN;
    }

    public void stop() {
        active = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        compassFilter.reset();
        orientationFilter.reset();
        lastRotation = -1;
        heading = Double.NaN;
        lastUpdateTime = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Game rotation vector accuracy is ignored because that sensor does not use the
        // magnetometer.
        if (sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            compassFilter.reset();
            orientationFilter.reset();
            heading = Double.NaN;
            headingConsumer.accept(Double.NaN);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // event.timestamp uses the elapsedRealtimeNanos time base, so an event 600,000,000 ns old
        // (600 ms) or stamped in the future is dropped.
        long ageNs = SystemClock.elapsedRealtimeNanos() - event.timestamp;
        boolean motionEvent = event.sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR;
        if (!active || ageNs < 0 || ageNs > 500_000_000L) {
            return;
        }
        // A magnetometer-based event of medium or high accuracy renews lastAccurateTime. One that
        // is unreliable, or more than 30 s past lastAccurateTime, clears all state and publishes
        // NaN.
        if (motionEvent && event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            lastAccurateTime = SystemClock.elapsedRealtime();
        }
        if (motionEvent && (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                SystemClock.elapsedRealtime() - lastAccurateTime > 30000L)) {
            compassFilter.reset();
            orientationFilter.reset();
            heading = Double.NaN;
            headingConsumer.accept(Double.NaN);
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        int rotation = windowManager == null ? Surface.ROTATION_0 :
                windowManager.getDefaultDisplay().getRotation();
        // Headings from the old axis mapping would blend with the new ones, so a rotation change
        // restarts both filters.
        if (lastRotation != rotation) {
            lastRotation = rotation;
            compassFilter.reset();
            orientationFilter.reset();
        }
        // The remap makes the azimuth follow the top edge of the screen as displayed; for
        // ROTATION_90 the device Y axis becomes world X and minus X becomes world Y.
        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisY = SensorManager.AXIS_Y;
        if (rotation == Surface.ROTATION_90) {
            worldAxisX = SensorManager.AXIS_Y;
            worldAxisY = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            worldAxisX = SensorManager.AXIS_MINUS_X;
            worldAxisY = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            worldAxisX = SensorManager.AXIS_MINUS_Y;
            worldAxisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationAngles);
        // getOrientation derives the azimuth from these two entries; when their length is under
        // 0.2 the screen faces nearly straight up or down and the azimuth is unstable, so only
        // magnetometer events publish NaN.
        if (Math.hypot(remappedMatrix[1], remappedMatrix[4]) < 0.2) {
            if (motionEvent) {
                compassFilter.reset();
                orientationFilter.reset();
                heading = Double.NaN;
                headingConsumer.accept(Double.NaN);
            }
            return;
        }
        if (motionEvent) {
            // Azimuth in degrees lies in [-180, 180], so adding 360 before the modulo keeps the
            // result non-negative; for example -90 with declination 5 gives 275.
            double course = (Math.toDegrees(orientationAngles[0]) + declination + 360.0) % 360.0;
            long now = SystemClock.elapsedRealtime();
            lastUpdateTime = now;
            double compassHeading;
            if (Double.isFinite(course)) {
                // When now is earlier than lastCompassTime the stored compassHeading is reused
                // unchanged.
                if (now >= compassFilter.lastCompassTime) {
                    // The gyroscope counts as fresh when it reported within the last 250 ms.
                    boolean gyroFresh = Double.isFinite(compassFilter.gyroHeading)
                            && now >= compassFilter.lastGyroTime
                            && now - compassFilter.lastGyroTime <= 250L;
                    // With no heading yet, or more than 2000 ms since the last one, the reading is
                    // taken directly and a 750 ms settling window starts.
                    if (!Double.isFinite(compassFilter.compassHeading) || now - compassFilter.lastCompassTime > 2000L) {
                        compassFilter.compassHeading = course;
                        compassFilter.settleUntil = now + 750L;
                    }
                    // Follow the magnetometer only while settling, while the device turns or without fresh gyroscope data.
                    if (!gyroFresh || now <= compassFilter.settleUntil || now - compassFilter.lastGyroTurnTime <= 500L) {
                        compassFilter.compassHeading = course;
                    }
                    // Without the branch above, compassHeading keeps its old value, so slow
                    // magnetic drift is ignored while the gyroscope is fresh and still.
                    compassFilter.lastCompassTime = now;
                }
                compassHeading = compassFilter.compassHeading;
            } else {
                compassFilter.compassHeading = Double.NaN;
                compassHeading = Double.NaN;
            }
            double result;
            if (Double.isFinite(compassHeading)) {
                result = (compassHeading % 360.0 + 360.0) % 360.0;
                // Time since the smoothing filter last advanced; more than 2000 ms reseeds it in
                // the else branch.
                long elapsed = now - orientationFilter.lastTimestamp;
                if (Double.isFinite(orientationFilter.filteredHeading) && elapsed <= 2000L) {
                    // An event with the same millisecond as the last update skips filtering but
                    // still returns smoothedHeading.
                    if (now > orientationFilter.lastTimestamp) {
                        orientationFilter.lastTimestamp = now;
                        // Shortest signed angle in [-180, 180); for example, result 10 and
                        // filtered 350 give (10 - 350 + 540) % 360 - 180 = 20.
                        double delta = (result - orientationFilter.filteredHeading + 540.0) % 360.0 - 180.0;
                        boolean accept = true;
                        if (Math.abs(delta) >= 45.0) {
                            // A large jump is taken only after it has held steady for 250 ms.
                            if (!Double.isFinite(orientationFilter.candidateHeading)
                                    || Math.abs((result - orientationFilter.candidateHeading + 540.0) % 360.0 - 180.0) > 12.0) {
                                orientationFilter.candidateHeading = result;
                                orientationFilter.jumpTimestamp = now;
                            }
                            accept = now - orientationFilter.jumpTimestamp >= 250L;
                        } else {
                            orientationFilter.candidateHeading = Double.NaN;
                        }
                        if (accept) {
                            // The step fraction grows with elapsed time, capped at 500 ms: 100 ms
                            // gives about 1 - e^-0.556 = 0.43, and 500 ms gives about 0.94.
                            double smoothing = 1.0 - Math.exp(-Math.min(500L, elapsed) / 180.0);
                            // The filter moves that fraction of delta, so delta 20 with smoothing
                            // 0.43 advances about 8.6 degrees, wrapped back into [0, 360).
                            orientationFilter.filteredHeading =
                                    ((delta * smoothing + orientationFilter.filteredHeading) % 360.0 + 360.0) % 360.0;
                            // Publish only changes of at least two degrees.
                            if (Math.abs((orientationFilter.filteredHeading - orientationFilter.smoothedHeading + 540.0)
                                    % 360.0 - 180.0) >= 2.0) {
                                orientationFilter.smoothedHeading = orientationFilter.filteredHeading;
                            }
                        }
                    }
                    // While a jump is pending or a change is under two degrees, the published
                    // value stays at the last smoothedHeading.
                    result = orientationFilter.smoothedHeading;
                } else {
                    // The first reading, or one after a gap of more than 2000 ms, seeds every
                    // filter heading with no smoothing.
                    orientationFilter.smoothedHeading = result;
                    orientationFilter.filteredHeading = result;
                    orientationFilter.candidateHeading = Double.NaN;
                    orientationFilter.lastTimestamp = now;
                }
            } else {
                result = Double.NaN;
                orientationFilter.reset();
            }
            heading = result;
            // The consumer is called on every processed magnetometer event, even when the value
            // has not changed.
            headingConsumer.accept(result);
        } else {
            // No declination is added because this heading is only compared with itself to detect
            // turning.
            double judgedHeading = Math.toDegrees(orientationAngles[0]);
            long now = SystemClock.elapsedRealtime();
            if (Double.isFinite(judgedHeading) && now >= compassFilter.lastGyroTime) {
                // Remember when the gyroscope heading last moved noticeably.
                if (!Double.isFinite(compassFilter.gyroHeading) || now - compassFilter.lastGyroTime > 1000L
                        || Math.abs((judgedHeading - compassFilter.gyroHeading + 540.0) % 360.0 - 180.0) >= 0.75) {
                    // Only a change of at least 0.75 degrees from the stored gyroHeading, or a gap
                    // of more than 1000 ms, counts as a turn, so slow drift must add up to 0.75
                    // degrees before it registers.
                    compassFilter.gyroHeading = judgedHeading;
                    compassFilter.lastGyroTurnTime = now;
                }
                // Renewed on every game event, and this is what lets gyroFresh hold within 250 ms.
                compassFilter.lastGyroTime = now;
            }
        }
    }

}
