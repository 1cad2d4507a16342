/*
 * Exposes the app icon badge count to JavaScript as "Badge" and hands every change to BadgeUtils
 * with the application context. setCount sets an absolute value, while add and sub change it by a
 * delta.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorriza.common.BadgeUtils;

public class BadgeModule extends ReactContextBaseJavaModule {

    public BadgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Badge";
    }

    @ReactMethod
    public void setCount(int count) {
        BadgeUtils.setBadgeCount(getReactApplicationContext().getApplicationContext(), count);
    }

    @ReactMethod
    public void add(int count) {
        BadgeUtils.addBadgeCount(getReactApplicationContext().getApplicationContext(), count);
    }

    @ReactMethod
    public void sub(int count) {
        // sub reuses addBadgeCount with the delta negated, so sub(3) passes -3.
        BadgeUtils.addBadgeCount(getReactApplicationContext().getApplicationContext(), -count);
    }
}
