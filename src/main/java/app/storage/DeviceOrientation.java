/*
 * Turns accelerometer readings into one static orientation code shared by the whole process. Each
 * instance listens between start and stop, and onSensorChanged overwrites the shared code.
 * getOrientation, getDirection and getRotation all return that same value.
 */
package app.storage;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the accelerometer into one shared code: 0 landscape (top to the left), 1 portrait,
 * 2 reverse landscape, 3 upside down. The last code stays while no instance is started.
 */
public class DeviceOrientation implements SensorEventListener {
    public enum Rotation {Deg0, Deg90, Deg180, Deg270}

    /**
     * Starts at 1, portrait, until a reading changes it.
     */
    private static int orientation = 1;

    private final SensorManager sensorManager;

    public DeviceOrientation(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public static int getOrientation() {
        return orientation;
    }

    public static int getDirection() {
        return orientation;
    }

    public static int getRotation() {
        return orientation;
    }

    /**
     * Gravity along x or y, whichever is stronger, picks the code; below 5 m/s² on both (lying
     * flat) the code is kept.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        // With x = 3 and y = 4, both are under 5, so the code stays as it was.
        if (Math.abs(x) < 5 && Math.abs(y) < 5) {
            return;
        }
        // x = 9.8, y = 1 gives 0, and x = 0.5, y = -9.8 gives 3.
        if (Math.abs(x) > Math.abs(y)) {
            orientation = x > 0 ? 0 : 2;
        } else {
            orientation = y > 0 ? 1 : 3;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
