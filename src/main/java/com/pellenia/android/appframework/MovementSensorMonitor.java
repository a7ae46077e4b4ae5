package com.pellenia.android.appframework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports how much the device moved between two accelerometer readings, per axis (the absolute
 * change in m/s²), to one listener. A device at rest reports about 0 on each axis.
 */
public class MovementSensorMonitor implements SensorEventListener {
    public interface MovementListener {
        void detectedMovementChange(float x, float y, float z);
    }

    private final SensorManager sensorManager;
    private final int sensorDelay;
    private MovementListener listener;
    private float[] last;

    /**
     * @param sensorDelay the rate of sensor events, as SensorManager's SENSOR_DELAY_* values
     */
    public MovementSensorMonitor(Context context, int sensorDelay) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorDelay = sensorDelay;
    }

    /** A device without an accelerometer reports nothing. */
    public void register(MovementListener listener) {
        this.listener = listener;
        last = null;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, sensorDelay);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values.clone();
        if (last != null && listener != null) {
            listener.detectedMovementChange(Math.abs(values[0] - last[0]), Math.abs(values[1] - last[1]),
                    Math.abs(values[2] - last[2]));
        }
        last = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
