/*
 * Exposes device identity to JavaScript under the name "Other": a per-installation ID from
 * Installation and the model string from Build.MODEL, each returned through a promise.
 */
package com.dorriza.modules;

import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorriza.common.Installation;

public class OtherModule extends ReactContextBaseJavaModule {

    public OtherModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Other";
    }

    /**
     * 获取设备唯一标识，去掉其中的连字符
     */
    @ReactMethod
    public void getDeviceID(Promise promise){
        // Hyphens are removed, so an ID such as "ab-12-cd" resolves as "ab12cd".
        String uuid=Installation.id(getReactApplicationContext()).replace("-","");
        promise.resolve(uuid);
    }

    @ReactMethod
    public void getDeviceModel(Promise promise){
        String model= Build.MODEL;
        promise.resolve(model);
    }

}
