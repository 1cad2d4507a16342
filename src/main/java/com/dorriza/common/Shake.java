/*
 * Watches the accelerometer and calls ShakeListener.shakeEnd once shaking stops, provided enough
 * strong movements came first. start registers the listener at game rate and stop unregisters it.
 * Samples arriving less than 50 ms after the last one are dropped. The rest are scored by how much
 * the reading changed per millisecond.
 */
package com.dorriza.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Date;

public class Shake {

    private SensorManager mSensorManager;

    private Sensor mSensor;

    private ShakeListener mShakeListener;

    /**
     * Compared against the change magnitude divided by the elapsed milliseconds, times 100.
     */
    private static final int SPEED_THRESHOLD = 30;
    private static final int UPDATE_INTERVAL_TIME = 50;

    private int shakeCount = 0;
    private final int TRIGGER_SHAKE_COUNT = 3;

    private float lastX;
    private float lastY;
    private float lastZ;

    private long lastUpdateTime;

    public Shake(Context context, ShakeListener shakeListener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mShakeListener = shakeListener;
    }

    public void start() {
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (mSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        // Call only after start. It unregisters the same listener and sensor that start
        // registered.
        mSensorManager.unregisterListener(mSensorEventListener, mSensor);
    }

    public interface ShakeListener {
        public void shakeEnd();
    }

    public SensorEventListener mSensorEventListener = new SensorEventListener() {
        long lastVibrateTime = 0L;
        // Starting as true means nothing is reported until at least one strong movement has been
        // seen.
        boolean executed = true;
        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentUpdateTime = System.currentTimeMillis();
            // On the first sample lastUpdateTime is 0, so the interval is the whole epoch time and
            // the computed speed is near zero.
            long timeInterval = currentUpdateTime - lastUpdateTime;

            if (timeInterval < UPDATE_INTERVAL_TIME) {
                return;
            }

            lastUpdateTime = currentUpdateTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;


            lastX = x;
            lastY = y;
            lastZ = z;

            // Example at 50 ms: a change of (3, 4, 0) gives 5/50*100 = 10, below the threshold,
            // while (12, 9, 0) gives 15/50*100 = 30 and counts as strong.
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 100;
            // A strong sample bumps the count and restarts the quiet timer. A weak sample more
            // than 200 ms after the last strong one ends the episode, firing shakeEnd only if more
            // than 3 strong samples occurred, so at least 4 are needed.
            if (speed >= SPEED_THRESHOLD) {
                shakeCount++;
                executed = false;
                lastVibrateTime = new Date().getTime();
            } else if (System.currentTimeMillis() - lastVibrateTime > 200 && !executed) {
                // shaking has stopped for a while; report if it lasted long enough
                if (shakeCount > TRIGGER_SHAKE_COUNT) {
                    mShakeListener.shakeEnd();
                }
                shakeCount = 0;
                executed = true;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
