/*
 * Sends named events to the JavaScript side under the module name "Event". The constructor stores
 * the React context in a static field and hands it to ApplicationContextUtils.push. Native code
 * without a module instance can then call sendEventToReactNative.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.dorriza.common.ApplicationContextUtils;

public class EventModule extends ReactContextBaseJavaModule {

    /**
     * Static and public; it stays null until the first EventModule is built.
     */
    public static ReactContext reactContext;

    public EventModule(ReactApplicationContext reactContext) {
        super(reactContext);
        EventModule.reactContext = reactContext;
        ApplicationContextUtils.push(reactContext);
    }

    @Override
    public String getName() {
        return "Event";
    }

    @ReactMethod
    public void sendEvent(String eventName, ReadableMap params) {
        ApplicationContextUtils.sendEvent(eventName, params);
    }

    public static void sendEventToReactNative(String eventName, WritableMap data) {
        // Until then, events are dropped without being sent.
        if(EventModule.reactContext != null)
            ApplicationContextUtils.sendEvent(EventModule.reactContext, eventName, data);
    }
}
