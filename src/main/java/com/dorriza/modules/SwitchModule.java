/*
 * Lets JavaScript open RNContainerActivity screens, read their parameters, and close them, under
 * the name "Switch". goTo packs a JavaScript map into Intent extras, and getParams converts the
 * current activity's extras back into a JavaScript value.
 */
package com.dorriza.modules;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dorriza.common.CommonUtils;

import org.ralrevia.RNContainerActivity;

public class SwitchModule extends ReactContextBaseJavaModule{

    public SwitchModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Switch";
    }

    @ReactMethod
    public void goTo(ReadableMap params) {
        Intent i=new Intent(getReactApplicationContext(),RNContainerActivity.class);
        i.putExtras(Arguments.toBundle(params));
        // NEW_TASK is required because the launch uses the application context instead of an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(i);
    }

    /**
     * Behaves exactly like goTo: a new activity is started and the current one stays in place.
     */
    @ReactMethod
    public void replace(ReadableMap params) {
        goTo(params);
    }

    /**
     * Resolves null when the current activity's intent carries no extras.
     */
    @ReactMethod
    public void getParams(Promise promise){
        Bundle extras=getReactApplicationContext().getCurrentActivity().getIntent().getExtras();
        promise.resolve(extras==null?null:CommonUtils.fromBundle(extras));
    }

    /**
     * Finishes whichever activity is current, which returns to the one beneath it.
     */
    @ReactMethod
    public void goBack(){
        getReactApplicationContext().getCurrentActivity().finish();
    }

}
