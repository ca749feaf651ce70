package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and tells whether the device is moving or still, and how far it was
 * walked. Acceleration is taken without gravity: the magnitude of the reading minus 9.81 m/s².
 * Each step is a rise above STEP_THRESHOLD and counts STEP_LENGTH metres.
 */
class ProximiioAccelerometer implements SensorEventListener {
    /**
     * m/s² off gravity. Above MOVING_THRESHOLD the device moves; a step must rise above
     * STEP_THRESHOLD after falling back below MOVING_THRESHOLD.
     */
    private static final float MOVING_THRESHOLD = 0.6f;
    private static final float STEP_THRESHOLD = 1.5f;
    /**
     * Nanoseconds, as sensor timestamps are. No movement for STILL_TIME means still.
     */
    private static final long STILL_TIME = 4000000000L;
    private static final long MIN_STEP_INTERVAL = 250000000L;
    /**
     * Metres.
     */
    private static final float STEP_LENGTH = 0.7f;

    interface Callback {
        void moving();
        void still();
        /**
         * Walked distance in metres between two wall clock times in milliseconds.
         */
        void distance(float distance, long from, long till);
    }

    private final SensorManager sensorManager;
    private final Callback callback;
    private boolean registered;
    // The device counts as moving until STILL_TIME has passed without movement, as the service
    // assumes without an accelerometer.
    private boolean moving = true;
    private boolean stepArmed;
    private long lastMovement, lastStep, lastStepMillis;

    static boolean hasSensor(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    ProximiioAccelerometer(Context context, Callback callback) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
        positioningAllowed();
    }

    /**
     * Readings are taken only while positioning is allowed; they stop while it is prohibited.
     */
    void positioningAllowed() {
        if (!registered) {
            registered = true;
            lastMovement = 0;
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    void positioningProhibited() {
        if (registered) {
            registered = false;
            sensorManager.unregisterListener(this);
        }
    }

    void destroy() {
        positioningProhibited();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float acceleration = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        long now = event.timestamp;

        if (lastMovement == 0)
            lastMovement = now;

        if (acceleration > MOVING_THRESHOLD) {
            lastMovement = now;
            if (!moving) {
                moving = true;
                callback.moving();
            }
        } else if (moving && now - lastMovement >= STILL_TIME) {
            moving = false;
            lastStepMillis = 0;
            callback.still();
        }

        if (acceleration > STEP_THRESHOLD) {
            if (stepArmed && now - lastStep >= MIN_STEP_INTERVAL) {
                stepArmed = false;
                lastStep = now;
                // A walk's first step starts its own stretch; later ones run from the step before.
                long till = System.currentTimeMillis();
                callback.distance(STEP_LENGTH, lastStepMillis != 0 ? lastStepMillis : till, till);
                lastStepMillis = till;
            }
        } else if (acceleration < MOVING_THRESHOLD)
            stepArmed = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
