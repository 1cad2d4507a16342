/*
 * Keeps a static stack of React Native contexts and forwards named events to the JavaScript side
 * of them. push registers the newest context and pop drops it. sendEvent either emits to one given
 * context, or copies the params into each context on the stack in turn.
 */
package com.dorriza.common;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Iterator;
import java.util.Stack;

public class ApplicationContextUtils {
    private static Stack<ReactContext> reactContextStack = new Stack<ReactContext>();

    public static void push(ReactContext reactContext){
        reactContextStack.push(reactContext);
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so each pop must follow a push.
     */
    public static void pop(){
        reactContextStack.pop();
    }

    public static void sendEvent(String eventName, ReadableMap params){
        Iterator<ReactContext> iterator = reactContextStack.iterator();
        while (iterator.hasNext()){
            ReactContext reactContext = iterator.next();
            sendEvent(reactContext, eventName, params);
        }
    }

    public static void sendEvent(ReactContext reactContext, String eventName, ReadableMap params){
        // A new map is built for each emit, so no map instance is handed to more than one context.
        WritableMap writableMap = Arguments.createMap();
        writableMap.merge(params);

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, writableMap);
    }
}
