/* Stand-in for React Native: a plain replacement of the RN bridge calls this project makes, not React Native itself. */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    /**
     * Strings, booleans and nested maps keep their kind; numbers become doubles, as JS numbers are.
     */
    public static Bundle toBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        // Casts to JavaOnlyMap, so any other ReadableMap throws here; React Native reads any map.
        for (Map.Entry<String, Object> entry : ((JavaOnlyMap) map).values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof ReadableMap) {
                bundle.putBundle(entry.getKey(), toBundle((ReadableMap) value));
            } else {
                bundle.putString(entry.getKey(), null);
            }
        }
        return bundle;
    }
}
