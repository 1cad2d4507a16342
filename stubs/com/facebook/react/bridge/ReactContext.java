/* Stand-in for React Native: a plain replacement of the RN bridge calls this project makes, not React Native itself. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the native modules of one JS context, its current activity, and every event emitted to JS
 * through getJSModule (name and data, in order), where the JS side (a caller) reads them.
 */
public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Records emit calls only and nothing reaches JS, unlike React Native; other methods do
     * nothing.
     */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>((String) args[0], args[1]));
                    }
                    return null;
                });
    }

    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules.values();
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
