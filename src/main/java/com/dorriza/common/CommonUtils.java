/*
 * Converts an Android Bundle into a React Native WritableMap key by key, so that Bundle data can
 * be passed to JavaScript.
 */
package com.dorriza.common;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Set;

public class CommonUtils {
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap writableMap = Arguments.createMap();
        Set<String> keySet = bundle.keySet();

        for (String key : keySet) {
            Object object = bundle.get(key);
            if (object instanceof String) {
                writableMap.putString(key, (String) object);
            } else if (object instanceof Number) {
                // Every number is converted through its text into a double, so Integer 7 becomes
                // 7.0, and a long above 2^53 loses precision.
                writableMap.putDouble(key, Double.parseDouble(object.toString()));
            } else if (object instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) object);
            } else if (object instanceof Bundle) {
                // Nested Bundles are converted recursively. Values of other types, such as arrays,
                // are left out of the map.
                writableMap.putMap(key, fromBundle(bundle.getBundle(key)));
            } else if (object == null) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }
}
