package com.pellenia.android.appframework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the ambient light (lux) of the device's light sensor to one listener.
 */
public class LightSensorMonitor implements SensorEventListener {
    public interface LightConditionListener {
        void detectedLightConditionChange(float value);
    }

    private final SensorManager sensorManager;
    private final int sensorDelay;
    private LightConditionListener listener;

    /**
     * @param sensorDelay the rate of sensor events, as SensorManager's SENSOR_DELAY_* values
     */
    public LightSensorMonitor(Context context, int sensorDelay) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorDelay = sensorDelay;
    }

    /** A device without a light sensor reports nothing. */
    public void register(LightConditionListener listener) {
        this.listener = listener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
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
        if (listener != null) {
            listener.detectedLightConditionChange(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
