/*
 * Gives JavaScript GET and POST requests under the module name "Http". Each method copies the
 * params and headers maps into string maps and passes them with the URL to HttpUtils. It then
 * resolves the promise with the returned string or rejects it with the IOException. The request
 * runs on the thread that calls the bridge method, which waits until HttpUtils returns.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.dorriza.common.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpModule extends ReactContextBaseJavaModule {

    public HttpModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Http";
    }

    @ReactMethod
    public void post(String url, ReadableMap headers, ReadableMap params, Promise promise) {
        // Every value is read with getString, so params and headers are expected to hold strings;
        // numbers or booleans should be turned into text on the JavaScript side.
        Map<String, String> urlParams = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            // Each key appears once in a ReadableMap, so the copy keeps one value per key; how
            // urlParams is encoded is left to HttpUtils.post.
            urlParams.put(key, params.getString(key));
        }

        iterator = headers.keySetIterator();
        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            headerMap.put(key, headers.getString(key));
        }

        try {
            String result = HttpUtils.post(url, headerMap, urlParams);
            promise.resolve(result);
        } catch (IOException e) {
            // Only IOException is caught; it is passed to JavaScript as the rejection, and its
            // stack trace is also printed.
            promise.reject(e);
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void get(String url, ReadableMap headers, ReadableMap params, Promise promise) {
        // Copies the maps the same way as post; only the HttpUtils call is different.
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        Map<String, String> urlParams = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();

        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            urlParams.put(key, params.getString(key));
        }
        iterator = headers.keySetIterator();
        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            headerMap.put(key, headers.getString(key));
        }


        try {
            // get receives the same header and parameter maps as post, so JavaScript calls both
            // with the same argument order: url, headers, params.
            String result = HttpUtils.get(url, headerMap, urlParams);
            promise.resolve(result);
        } catch (IOException e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }
}
