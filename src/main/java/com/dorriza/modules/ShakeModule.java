/*
 * Exposes a Shake detector to JavaScript under the name "Shake" and sends EVENT_SHAKE_END with an
 * empty map each time the detector reports the end of a shake. Listening is reference counted, so
 * several callers share one detector.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.dorriza.common.ApplicationContextUtils;
import com.dorriza.common.Shake;

public class ShakeModule extends ReactContextBaseJavaModule {

    public static String EVENT_NAME="EVENT_SHAKE_END";

    //监听次数，有多个地方监听时
    private int switchCount=0;

    private Shake shake=null;

    public ShakeModule(ReactApplicationContext reactContext){
        super(reactContext);
        shake=new Shake(getReactApplicationContext(),new Shake.ShakeListener(){
            @Override
            public void shakeEnd(){
                WritableMap ret=Arguments.createMap();
                ApplicationContextUtils.sendEvent(getReactApplicationContext(),EVENT_NAME,ret);
            }
        });
    }

    @Override
    public String getName() {
        return "Shake";
    }

    /**
     * The detector starts only when the count goes from 0 to 1 and stops only when it returns to
     * 0. For example, two screens calling startListen give a count of 2; the first stopListen
     * leaves it at 1 and still listening, and the second stops it.
     */
    @ReactMethod
    public void startListen(){
        if(switchCount==0){
            shake.start();
        }
        ++switchCount;
    }

    @ReactMethod
    public void stopListen(){
        --switchCount;
        if(switchCount==0){
            shake.stop();
        }
    }

}
