/*
 * Base for the app tests: under Robolectric, each test gets a freshly set-up MainActivity and its
 * ReactContext, torn down afterwards. It adds helpers to fetch native modules by JS name, build
 * string maps, poll conditions while running the main looper, pick emitted events by name and fake
 * accelerometer shakes.
 */
package org.ralrevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Launches the app's MainActivity and calls its modules as JS would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The Robolectric application, shared with the activity and with every system service the
     * tests shadow.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected ReactContext context;

    @Before
    public void launchApp() {
        // setup takes the activity through create, start and resume, so its React context exists
        // before the test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        context = controller.get().getReactContext();
    }

    @After
    public void closeApp() {
        controller.destroy();
    }

    /**
     * Casts to whatever type the caller's variable expects; a mismatch surfaces as
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    protected <T> T module(String jsName) {
        return (T) context.getNativeModule(jsName);
    }

    /**
     * Pairs arguments as key then value, all stored as strings; an odd count throws when the last
     * key has no value.
     */
    protected static WritableMap map(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Waits (running the main looper) until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        // 500 rounds of 20 ms sleep give the ten seconds; each round runs pending main-looper work
        // before testing, so an already true condition returns without sleeping.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    protected static Promise settled(Promise promise) {
        // Polls until the promise resolves or rejects, then returns it for chaining.
        await(promise::isSettled);
        return promise;
    }

    protected static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        // Keeps emission order and returns only the payloads, so tests can index the first or last
        // event of a name.
        for (Map.Entry<String, Object> event : context.getEmittedEvents()) {
            if (event.getKey().equals(name)) {
                data.add(event.getValue());
            }
        }
        return data;
    }

    /** The device's accelerometer, added on first use. */
    protected Sensor accelerometer() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
        // Added only once, so repeated calls and shake share the sensor that listeners registered
        // on.
        if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        return sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
    }

    /** Feeds the accelerometer's listeners a shake: fast moves, then a rest. */
    protected void shake() {
        Sensor sensor = accelerometer();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
        // Seven readings: six about 60 ms apart, then a 300 ms pause before the seventh; x
        // alternates 20, -20, 20 and so on, so the seventh is 20 again.
        for (int i = 0; i < 7; i++) {
            sleep(i < 6 ? 60 : 300);
            float x = i % 2 == 0 ? 20f : -20f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, 0f, 0f}).build());
        }
    }
}
